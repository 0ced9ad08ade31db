import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a job of Main's on a thread of its own until what it prints shows a text, then interrupts it. */
class Looping {
  interface Job {
    void run() throws Exception;
  }

  /** Returns what the job printed, and what it threw, within 30 seconds. */
  static String runUntil(Job job, String expected) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes each println visible to the polling loop at once.
    System.setOut(new PrintStream(out, true));
    Thread thread = new Thread(() -> {
      try {
        job.run();
      } catch (Exception e) {
        System.out.println("Thrown: " + e);
      }
    });
    try {
      thread.start();
      // 300 polls of 100 ms give the 30-second limit.
      for (int i = 0; i < 300 && !out.toString().contains(expected); i++) {
        Thread.sleep(100);
      }
    } finally {
      // The jobs loop until interrupted; the join is bounded so a stuck job cannot hang the test.
      thread.interrupt();
      thread.join(10000);
      System.setOut(stdout);
    }
    stdout.print(out);
    return out.toString();
  }
}
