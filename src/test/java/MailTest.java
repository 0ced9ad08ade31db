/*
 * Sends the test mail through both of Main's mail paths into a GreenMail SMTP server started fresh
 * for each test, with sender, recipient, credentials and server port supplied as system
 * properties. Each success test checks that exactly one message arrived with the expected from,
 * to, subject and body; a wrong password must raise AuthenticationFailedException and deliver
 * nothing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** --mail and --javamail through an in-process SMTP server that checks passwords; it offers no STARTTLS. */
class MailTest {
  /**
   * A dynamic port lets the server bind to whatever port is free instead of a fixed one.
   */
  private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

  @BeforeEach
  void start() {
    smtp.start();
    smtp.setUser("tester", "secret");
    System.setProperty("hostname", "localhost");
    // The bound port is only known once start has run, so this must follow smtp.start.
    System.setProperty("port", String.valueOf(smtp.getSmtp().getPort()));
    System.setProperty("from", "app@example.com");
    System.setProperty("to", "ops@example.com");
    System.setProperty("username", "tester");
    System.setProperty("password", "secret");
    System.setProperty("smtpauth", "true");
    System.setProperty("startTlsRequired", "false");
  }

  @AfterEach
  void stop() {
    smtp.stop();
  }

  private void assertOneTestMail() throws Exception {
    MimeMessage[] received = smtp.getReceivedMessages();
    // Exactly one, since each test starts a new server and sends once.
    assertEquals(1, received.length);
    assertArrayEquals(new Address[] {new InternetAddress("app@example.com")}, received[0].getFrom());
    assertArrayEquals(new Address[] {new InternetAddress("ops@example.com")}, received[0].getAllRecipients());
    assertEquals("TestMail", received[0].getSubject());
    assertEquals("This is a test mail ... :-)", GreenMailUtil.getBody(received[0]));
  }

  @Test
  void mailSendsTestMail() throws Exception {
    Main.sendCommonsMail();
    assertOneTestMail();
  }

  @Test
  void javamailSendsTestMail() throws Exception {
    Main.sendJavaMail();
    assertOneTestMail();
  }

  @Test
  void javamailWithWrongPasswordIsRefused() {
    System.setProperty("password", "wrong");
    assertThrows(AuthenticationFailedException.class, Main::sendJavaMail);
    // Refused authentication must leave the server's inbox empty as well.
    assertEquals(0, smtp.getReceivedMessages().length);
  }
}
