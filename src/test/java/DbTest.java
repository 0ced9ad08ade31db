/*
 * Runs Main's database job against PostgreSQL on localhost, with connection and timing settings
 * put into system properties before each test. Each test lets Looping drive the job until a marker
 * text shows, then checks the captured output: queries with sleeps growing one second per round,
 * or ten retries and a thrown exception when nothing listens.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** --db against the machine's PostgreSQL, with the defaults .ci/run sets up on localhost. */
class DbTest {

  @BeforeEach
  void settings() {
    System.setProperty("hostname", "localhost");
    System.setProperty("port", "5432");
    System.setProperty("db", "postgres");
    System.setProperty("username", "postgres");
    System.setProperty("password", "postgres");
    System.setProperty("initialSleep", "0");
    System.setProperty("sleepInterval", "1");
  }

  @Test
  void queriesAgainAndAgainSleepingLongerEachRound() throws Exception {
    String out = Looping.runUntil(Main::db, "Sleeping for 2 seconds");
    assertTrue(out.matches("(?s).*Opened database successfully\n.*Query successful\n.*Sleeping for 1 seconds\n"
        + ".*Query successful\n.*Sleeping for 2 seconds\n.*"), out);
  }

  @Test
  void givesUpAfterTenTriesWhereNothingListens() throws Exception {
    System.setProperty("port", "1");
    String out = Looping.runUntil(Main::db, "Thrown:");
    // Splitting on the message yields one more piece than it has occurrences, so ten retries give
    // eleven pieces.
    assertEquals(10, out.split("Failed to connect to postgresql, retrying").length - 1, out);
    assertTrue(out.contains("Thrown: java.lang.RuntimeException: Failed to connect to postgres: "
        + "jdbc:postgresql://localhost:1/postgres"), out);
  }
}
