/*
 * Starts two further mains as child processes. Given the schema file, the Aggregator main prints
 * one line per aggregate with its levels and each measure's aggregator and column. The Test main
 * echoes a file's lines to standard output and keeps following the file as it grows or is
 * rewritten.
 */
package org.torbemex.squid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainsTest {
  @TempDir
  Path out;

  @Test
  void aggregatorPrintsEachAggregate() throws Exception {
    assertEquals(0, Jobs.end(Jobs.start(out, "Aggregator", "etc/SquidLog.xml")));
    String printed = Jobs.read(out, "stdout.txt");
    // Eight aggregates, one line each.
    assertEquals(8, printed.lines().count());
    assertTrue(printed.contains("agg_time: time - count:count(count) bytes:sum(bytes)"), printed);
    assertTrue(printed.contains("agg_resultcodes: resultcode resultsubcode - count:count(count) bytes:sum(bytes)"));
  }

  @Test
  void testFollowsAppendsAndTruncation() throws Exception {
    Path file = Jobs.write(out, "live.txt", "a\nb\n");
    Process p = Jobs.start(out, "Test", file.toString());
    try {
      Jobs.await(out, "stdout.txt", "a\nb\n");
      Files.writeString(file, "c\n", StandardOpenOption.APPEND);
      Jobs.await(out, "stdout.txt", "a\nb\nc\n");
      // Rewriting without APPEND shrinks the file below what was already read; the expected output
      // shows x read from the start again.
      Files.writeString(file, "x\n");
      Jobs.await(out, "stdout.txt", "a\nb\nc\nx\n");
    } finally {
      // The follower does not end by itself, so it is stopped even when a wait fails.
      p.destroy();
    }
  }
}
