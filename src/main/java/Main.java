/*
 * Command-line dispatcher for connectivity checks: the first argument picks one of five actions.
 * These are a test mail through commons-mail, a test mail through JavaMail, polling an HTTP
 * endpoint, the pooled POST loop in ApacheHttpClient, or holding a long-lived PostgreSQL
 * connection. Every action takes its settings from system properties, not from further arguments.
 * Output goes through a timestamped log helper that writes to standard output. The HTTP poll
 * repeats until an exception stops it, and the database check repeats until a query or sleep
 * fails.
 */
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class Main {

  /**
   * Used only when the "url" system property is unset.
   */
  private static final String GET_URL = "https://ifconfig.co/ip";

  public static void main(String[] args) throws Exception {
    // With no arguments the usage text is printed and the process exits with status 1.
    if (args.length == 0) {
      usage();
      System.exit(1);
    }
    switch (args[0]) {
      case "--mail":
        sendCommonsMail();
        break;
      case "--javamail":
        sendJavaMail();
        break;
      case "--http":
        http();
        break;
      case "--http-pool-post":
        new ApacheHttpClient().post();
        break;
      case "--db":
        db();
        break;
      // Any other first argument is reported, then handled like a missing one.
      default:
        System.err.println("Unknown command: " + args[0]);
        usage();
        System.exit(1);
    }

  }

  private static void usage() {
    System.out.println("Options: ");
    System.out.println("    --mail send an email using commons-mail");
    System.out.println("    --javamail send an email using javamail");
    System.out.println("    --http hit ifconfig.co to get egress ip");
    System.out.println("    --db long running connection to a postgres db");
    System.out.println("    --http-pool-post apache httpclient post");
  }

  public static void http() throws IOException, InterruptedException {
    while (true) {
      // A new client on each pass, so a poll does not share connections with the previous client.
      HttpClient client = HttpClient.newHttpClient();
      // HTTP/2 is only preferred; java.net.http uses HTTP/1.1 when the server does not negotiate
      // HTTP/2.
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(System.getProperty("url", GET_URL)))
          .version(HttpClient.Version.HTTP_2)
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Logs the status code in brackets followed by the whole response body.
      log(String.format("[%s] %s", response.statusCode(), response.body()));
      Thread.sleep(1000);
    }
  }

  public static void sendCommonsMail() throws EmailException, MessagingException {
    String hostname = System.getProperty("hostname");
    // The port property is required; if it is missing or not numeric, parseInt throws before
    // anything is sent.
    int port = Integer.parseInt(System.getProperty("port"));
    String from = System.getProperty("from");
    String to = System.getProperty("to");
    String username = System.getProperty("username");
    String password = System.getProperty("password");
    // Host-name checking of the server certificate is off unless the property is "true".
    boolean checkServerIdentity =
        Boolean.parseBoolean(System.getProperty("checkserveridentity", "false"));

    log(String.format("Sending commons-mail email from %s to %s using %s:%d",
        from, to, hostname, port));

    Email email = new SimpleEmail();
    // Debug mode makes the mail library print the SMTP exchange.
    email.setDebug(true);
    email.setHostName(hostname);
    email.setSmtpPort(port);
    email.setAuthenticator(new DefaultAuthenticator(username, password));
    // Enables STARTTLS on the connection to the configured port.
    email.setStartTLSEnabled(true);
    email.setSSLCheckServerIdentity(checkServerIdentity);
    email.setFrom(from);
    email.setSubject("TestMail");
    email.setMsg("This is a test mail ... :-)");
    email.addTo(to);
    email.send();
  }

  public static void sendJavaMail() throws EmailException, MessagingException {
    String hostname = System.getProperty("hostname");
    int port = Integer.parseInt(System.getProperty("port"));
    String from = System.getProperty("from");
    String to = System.getProperty("to");
    String username = System.getProperty("username");
    String password = System.getProperty("password");
    boolean checkServerIdentity =
        Boolean.parseBoolean(System.getProperty("checkserveridentity", "false"));
    boolean smtpAuth = Boolean.parseBoolean(System.getProperty("smtpauth", "false"));
    String smtpSslTrust = System.getProperty("smtpssltrust");
    String tlsProtocols = System.getProperty("tlsProtocols");
    // STARTTLS is required by default, so the send fails rather than continuing in plain text when
    // the server does not offer it.
    boolean startTlsRequired = Boolean.parseBoolean(System.getProperty("startTlsRequired", "true"));

    log(String.format("Sending javamail email from %s to %s using %s:%s",
        from, to, hostname, port));

    String proxyhost = System.getProperty("proxyhost");
    // A missing or non-numeric proxyport is swallowed and leaves 0, so no proxy port is
    // configured.
    Integer proxyport = 0;
    try {
      proxyport = Integer.parseInt(System.getProperty("proxyport"));
    } catch (NumberFormatException e) {
    }

    Properties config = new Properties();
    config.put("mail.debug", "true");
    // Boolean and Integer objects are stored as values, not their string forms.
    config.put("mail.smtp.auth", smtpAuth);
    config.put("mail.smtp.starttls.enable", true);
    config.put("mail.smtp.starttls.required", startTlsRequired);
    config.put("mail.smtp.host", hostname);
    config.put("mail.smtp.port", port);

    // An empty string counts the same as an unset property for the optional proxy and TLS
    // settings.
    if (proxyhost != null && !proxyhost.equals("")) {
      config.put("mail.smtp.proxy.host", proxyhost);
    }
    if (proxyport > 0) {
      config.put("mail.smtp.proxy.port", proxyport);
    }

    config.put("mail.smtp.ssl.checkserveridentity", checkServerIdentity);
    if (smtpSslTrust != null && !smtpSslTrust.equals("")) {
      config.put("mail.smtp.ssl.trust", smtpSslTrust);
    }
    if (tlsProtocols != null && !tlsProtocols.equals("")) {
      config.put("mail.smtp.ssl.protocols", tlsProtocols);
    }

    // The session asks this authenticator for credentials when SMTP authentication is enabled
    // through smtpauth.
    Session session = Session.getInstance(config, new javax.mail.Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
      }
    });

    Message message = new MimeMessage(session);
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
    message.setFrom(new InternetAddress(from));
    message.setSubject("TestMail");
    message.setText("This is a test mail ... :-)");
    message.setSentDate(new Date());

    // Sends through the session attached to the message, opening and closing the transport itself.
    Transport.send(message);
  }

  public static void db() throws InterruptedException, ClassNotFoundException, SQLException {
    // Each setting falls back to a default suited to a local PostgreSQL service.
    String hostname = System.getProperty("hostname", "postgres");
    int port = Integer.parseInt(System.getProperty("port", "5432"));
    String db = System.getProperty("db", "postgres");
    String username = System.getProperty("username", "postgres");
    String password = System.getProperty("password", "postgres");
    String tcpKeepAlive = System.getProperty("tcpKeepAlive", "false");
    int initialSleep = Integer.parseInt(System.getProperty("initialSleep", "60"));
    int sleepInterval = Integer.parseInt(System.getProperty("sleepInterval", "60"));

    // Loads the PostgreSQL JDBC driver class so that DriverManager can resolve the jdbc:postgresql
    // URL.
    Class.forName("org.postgresql.Driver");
    String url = String.format("jdbc:postgresql://%s:%d/%s", hostname, port, db);
    log("Connecting to postgresql: ", url);
    Properties props = new Properties();
    props.setProperty("user", username);
    props.setProperty("password", password);
    props.setProperty("tcpKeepAlive", tcpKeepAlive);
    Connection c = null;
    int i = 0;
    // Retries once a second, and a successful connect breaks out before the count is checked.
    // After the tenth failure i reaches 10 and the method throws, roughly ten seconds in.
    while (true) {
      try {
        c = DriverManager.getConnection(url, props);
        break;
      } catch (SQLException e) {
        log("Failed to connect to postgresql, retrying: ", e.getMessage());
        Thread.sleep(1000);
        i++;
      }
      if (i >= 10) {
        throw new RuntimeException("Failed to connect to postgres: " + url);
      }
    }
    log("Opened database successfully");

    // The wait grows by sleepInterval after each query; with the defaults it is 60, then 120, then
    // 180 seconds, and so on.
    int delay = initialSleep;
    try {
      while (true) {

        DatabaseMetaData md = c.getMetaData();
        // A cheap metadata lookup that needs a round trip to the server, closed at once, to show
        // the idle connection still works.
        md.getTables(null, null, "tables", null).close();
        log("Query successful");

        log(String.format("Sleeping for %d seconds", delay));
        Thread.sleep(delay * 1000);
        delay += sleepInterval;
      }
    } catch (InterruptedException | SQLException e) {
      log("Query failed");
      throw e;
    }
  }


  /**
   * Prefixes an ISO-8601 timestamp with zone offset and a space, then joins all parts with no
   * separator between them.
   */
  private static void log(String... msg) {
    StringBuffer sb = new StringBuffer();
    sb.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
    sb.append(" ");
    for (String s : msg) {
      sb.append(s);
    }
    System.out.println(sb.toString());
  }
}
