/*
 * Runs the two self-check programs through their main methods and checks their printed results.
 * Output is captured by swapping System.out.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The two self-check programs, run through their mains. */
class SelfChecksTest {

  private static String run(ThrowingMain main) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // An auto-flushing stream. System.out is restored in finally, so a throwing main does not
    // leave output captured for later tests.
    System.setOut(new PrintStream(captured, true));
    try {
      main.run();
    } finally {
      System.setOut(out);
    }
    return captured.toString();
  }

  private interface ThrowingMain {
    void run() throws Exception;
  }

  @Test
  void selfCheckPassesBothChecks() throws Exception {
    String output = run(() -> SelfCheck.main(new String[0]));
    assertTrue(output.contains("light window check passed"), output);
    assertTrue(output.contains("light scheduler check passed"), output);
  }

  @Test
  void sectionTableCheckRunsWithAssertions() throws Exception {
    // Checked first, so the second check cannot pass only because assert statements were skipped.
    assertTrue(SelfChecksTest.class.desiredAssertionStatus(), "tests run with -ea");
    String output = run(() -> SectionTableCheck.main(new String[0]));
    // (?s) lets .* span lines, so the ok line may appear anywhere in the output.
    assertTrue(output.matches("(?s).*ok writer ops \\d+ reads \\d+ size \\d+.*"), output);
  }
}
