/*
 * Checks two HTTP client paths against a JDK HttpServer bound on loopback at the port of the url
 * setting, which records each request and replies with the caller's IP. One test waits until
 * Main's looping job prints status and body; the others run ApacheHttpClient's post and inspect
 * the recorded requests and the client's java.util.logging messages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/**
 * --http and --http-pool-post against a server on the address that the setting url (set by Surefire) names;
 * ApacheHttpClient reads url, auth, loops=2 and sleep=0 once.
 */
class HttpTest {
  /**
   * Filled by server handler threads and read by the test thread, hence the synchronized add; each
   * test gets a fresh instance and so a fresh list.
   */
  private final List<String> requests = new ArrayList<>();

  private HttpServer start() throws Exception {
    URI url = URI.create(System.getProperty("url"));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      synchronized (requests) {
        // String.valueOf turns a missing Content-Type into the text null, and split drops
        // parameters such as the multipart boundary, leaving for example multipart/form-data.
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
            + " " + String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).split(";")[0]
            + " from port " + exchange.getRemoteAddress().getPort());
      }
      byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** What ApacheHttpClient logs through commons-logging, which hands it to java.util.logging here. */
  private static List<String> postLog() throws Exception {
    List<String> messages = new ArrayList<>();
    Logger logger = Logger.getLogger("ApacheHttpClient");
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    logger.addHandler(handler);
    try {
      new ApacheHttpClient().post();
    } finally {
      logger.removeHandler(handler);
    }
    return messages;
  }

  @Test
  void httpLogsStatusAndBodyEachRound() throws Exception {
    HttpServer server = start();
    try {
      String out = Looping.runUntil(Main::http, "[200] 127.0.0.1");
      assertTrue(out.contains("[200] 127.0.0.1\n"), out);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void poolPostSendsEachLoopOverOneKeptAliveConnection() throws Exception {
    HttpServer server = start();
    List<String> log;
    try {
      log = postLog();
    } finally {
      server.stop(0);
    }
    assertEquals(2, requests.size(), requests.toString());
    // The greedy pattern removes everything up to the last space, leaving only the client port of
    // the first request; equal ports in both entries show one connection served both.
    String port = requests.get(0).replaceAll(".* ", "");
    assertEquals(List.of("POST Bearer test multipart/form-data from port " + port,
        "POST Bearer test multipart/form-data from port " + port), requests);
    assertTrue(log.contains("Success: 2, failures: 0, 0%"), log.toString());
  }

  @Test
  void poolPostCountsEachLoopAsFailureWhereNothingListens() throws Exception {
    // No server is started here, so every attempt fails and the counts grow cumulatively across
    // the two loops.
    List<String> log = postLog();
    assertEquals(List.of("Success: 0, failures: 1, 100%", "Success: 0, failures: 2, 100%"),
        log.stream().filter(m -> m.startsWith("Success")).toList());
  }
}
