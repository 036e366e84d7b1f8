/*
 * Runs the SquidLog program in csv mode as a child process over small fixed logs and checks the
 * files it leaves in a temporary directory. Those files are the fact file squidlog.csv or per-day
 * partition files, one csv per aggregate, and .sql scripts that create the tables or copy the
 * rows. Each test takes its input from the shared log texts in Jobs, so the expected counts and
 * byte sums below are totals over those lines. Stored aggregate files stay in the directory
 * between runs, and the second-run and schema tests rely on that.
 */
package org.torbemex.squid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvJobsTest {
  /**
   * Names of the eight aggregate tables; DbJobsTest reuses this list to truncate them.
   */
  static final List<String> AGGREGATES = List.of("agg_server", "agg_time", "agg_clientip", "agg_resultcodes",
      "agg_method", "agg_host", "agg_cachecodes", "agg_mimes");

  @TempDir
  Path out;

  @Test
  void allSingleWritesFactsAggregatesAndCopyScripts() throws Exception {
    // The five log lines give a header plus five rows in squidlog.csv.
    assertEquals(0, Jobs.run(out, "csv", "all", "single", "proxy1", Jobs.write(out, "access.log", Jobs.LOG).toString()));
    List<String> facts = Files.readAllLines(out.resolve("squidlog.csv"));
    assertEquals(6, facts.size());
    // Skips the header; no data row may hold a field that is exactly 0.
    for (String row : facts.subList(1, 6)) {
      assertFalse(row.contains("\"0\""), row);
    }
    assertTrue(Jobs.read(out, "agg_host.csv").contains("\"www.example.com\",\"2\",\"2000\""));
    assertTrue(Jobs.read(out, "agg_method.csv").contains("\"GET\",\"3\",\"2200\""));
    assertTrue(Jobs.read(out, "agg_server.csv").contains("\"proxy1\",\"5\",\"6500\""));
    // The fact table name is quoted in its copy script, while the aggregate names below are not.
    assertTrue(Jobs.read(out, "squidlog.sql").startsWith("copy \"squidlog\" ("));
    for (String agg : AGGREGATES) {
      assertTrue(Jobs.read(out, agg + ".sql").startsWith("copy " + agg + " ("), agg);
    }
  }

  @Test
  void allPartWritesOneFilePerDayAndMethodKind() throws Exception {
    assertEquals(0, Jobs.run(out, "csv", "all", "part", "proxy1", Jobs.write(out, "access.log", Jobs.LOG).toString()));
    // Part mode splits rows by UTC day and by GET versus other methods: the two GET lines of
    // 2009-02-13 give a header plus two rows, and the one CONNECT of 2009-02-14 gives a header
    // plus one row.
    assertEquals(3, Files.readAllLines(out.resolve("p_proxy1_20090213_get.csv")).size());
    assertEquals(2, Files.readAllLines(out.resolve("p_proxy1_20090214_other.csv")).size());
    // Takes the GET id from agg_method.csv, where the id field comes just before the method name;
    // the regex keeps only that digit group.
    String get = Jobs.read(out, "agg_method.csv").replaceAll("(?s).*\"(\\d+)\",\"GET\".*", "$1");
    String sql = Jobs.read(out, "p_proxy1_20090213_other.sql");
    // The other partition's check excludes that id and bounds time_id to one UTC day, from
    // 1234483200 up to but not including 1234483200 + 86400 = 1234569600; the child runs with
    // user.timezone=UTC.
    assertTrue(sql.startsWith("create unlogged table \"p_proxy1_20090213_other\" ( CHECK ( server_id = 1 and method_id <> " + get
        + " and time_id >= 1234483200 and time_id < 1234569600 ) ) inherits ( squidlog )"), sql);
    assertTrue(sql.contains("copy \"p_proxy1_20090213_other\" ("));
    assertTrue(Files.exists(out.resolve("p_proxy1_20090214_get.sql")));
  }

  @Test
  void directoryReadsEachServersLogsAndGzip() throws Exception {
    // Server names come from the subdirectories here, proxy1 holding a plain log and proxy2 a
    // gzip-compressed one; the run below gets only the directory and no server name.
    Jobs.write(out, "logs/proxy1/a.log", Jobs.LOG);
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (OutputStream zip = new GZIPOutputStream(gz)) {
      zip.write(Jobs.LOG2.getBytes());
    }
    Files.write(Files.createDirectories(out.resolve("logs/proxy2")).resolve("b.log.gz"), gz.toByteArray());
    assertEquals(0, Jobs.run(out, "csv", "all", "single", out.resolve("logs").toString()));
    String servers = Jobs.read(out, "agg_server.csv");
    // proxy2 gets the two LOG2 lines, 700 + 100 = 800 bytes.
    assertTrue(servers.contains("\"proxy1\",\"5\",\"6500\"") && servers.contains("\"proxy2\",\"2\",\"800\""), servers);
  }

  @Test
  void oneLineFromStandardInputReachesFactsAndAggregates() throws Exception {
    // "-" makes the program read the log from standard input.
    Process p = Jobs.start(out, "SquidLog", "csv", "all", "single", "proxy1", "-");
    try (OutputStream in = p.getOutputStream()) {
      // Only the first line is sent, without a trailing newline, and closing the stream ends the
      // input.
      in.write(Jobs.LOG.lines().findFirst().get().getBytes());
    }
    assertEquals(0, Jobs.end(p));
    // Header plus the single row; every aggregate ends with that row's count 1 and 1500 bytes.
    assertEquals(2, Files.readAllLines(out.resolve("squidlog.csv")).size());
    for (String agg : AGGREGATES) {
      assertTrue(Jobs.read(out, agg + ".csv").endsWith("\"1\",\"1500\"\n"), agg);
    }
  }

  @Test
  void wrongArgumentsPrintUsage() throws Exception {
    // An unknown mode exits with status 1 and prints the usage to stderr.
    assertEquals(1, Jobs.run(out, "xml", "all", "single"));
    assertTrue(Jobs.read(out, "stderr.txt").startsWith("Args: <db|csv>"));
    // An unknown job name also gives status 1.
    assertEquals(1, Jobs.run(out, "csv", "every", "single", "logs"));
  }

  @Test
  void aggregateOnlyWritesNoFacts() throws Exception {
    Path log = Jobs.write(out, "access.log", Jobs.LOG);
    // Aggregate-only writes the aggregates even in part mode, but neither a p_ partition file nor
    // a squidlog fact file may appear.
    assertEquals(0, Jobs.run(out, "csv", "aggregate", "part", "proxy1", log.toString()));
    assertTrue(Jobs.read(out, "agg_method.csv").contains("\"GET\",\"3\",\"2200\""));
    try (var files = Files.list(out)) {
      assertEquals(List.of(), files.map(f -> f.getFileName().toString())
          .filter(f -> f.startsWith("p_") || f.startsWith("squidlog")).toList());
    }
  }

  @Test
  void badLogExitsNonZero() throws Exception {
    // A missing log, a timestamp without a fraction and a non-numeric byte count each give a
    // nonzero status.
    assertNotEquals(0, Jobs.run(out, "csv", "all", "single", "proxy1", out.resolve("missing.log").toString()));
    assertTrue(Jobs.read(out, "stderr.txt").contains("missing.log does not exist"));
    String noDot = Jobs.LOG.replace("1234567891.001", "1234567891");
    assertNotEquals(0, Jobs.run(out, "csv", "all", "single", "proxy1", Jobs.write(out, "a.log", noDot).toString()));
    // " 300 POST" is the byte field of the third line, so this puts letters where a number is
    // parsed.
    String word = Jobs.LOG.replace(" 300 POST", " abc POST");
    assertNotEquals(0, Jobs.run(out, "csv", "all", "single", "proxy1", Jobs.write(out, "b.log", word).toString()));
    // stderr.txt is rewritten by each start, so this text comes from the last run.
    assertTrue(Jobs.read(out, "stderr.txt").contains("Cannot parse file"));
  }

  @Test
  void contRunStoppedBySigtermWritesWhatItRead() throws Exception {
    // The live log starts with only the first line; "cont" keeps the child reading as the file
    // grows.
    Path log = Jobs.write(out, "live.log", Jobs.LOG.substring(0, Jobs.LOG.indexOf('\n') + 1));
    Process p = Jobs.start(out, "SquidLog", "csv", "aggregate", "single", "proxy1", log.toString(), "cont");
    // Appending only after the child has reported its first aggregates tests lines added while it
    // runs; the 2.5 s sleep gives it time to read them.
    Jobs.await(out, "stderr.txt", "aggregates in");
    Files.writeString(log, Jobs.LOG2, StandardOpenOption.APPEND);
    Thread.sleep(2500);
    // destroy asks the child to end rather than killing it outright, and the aggregates still get
    // written: 1500 + 700 + 100 = 2300 bytes over three lines, all under proxy1 because that name
    // is given.
    p.destroy();
    Jobs.end(p);
    assertTrue(Jobs.read(out, "agg_server.csv").contains("\"proxy1\",\"3\",\"2300\""));
  }

  @Test
  void secondRunAddsToStoredAggregates() throws Exception {
    assertEquals(0, Jobs.run(out, "csv", "all", "single", "proxy1", Jobs.write(out, "a.log", Jobs.LOG).toString()));
    // The second run, on proxy2, adds into the stored aggregate files rather than replacing them.
    assertEquals(0, Jobs.run(out, "csv", "all", "single", "proxy2", Jobs.write(out, "b.log", Jobs.LOG2).toString()));
    String time = Jobs.read(out, "agg_time.csv");
    // Second 1234567890 now holds the first two lines of LOG and the first of LOG2, whose .900
    // fraction is dropped: 1500 + 500 + 700 = 2700 bytes.
    assertTrue(time.contains("\"1234567890\",\"2009\",\"02\",\"13\",\"23\",\"31\",\"30\",\"3\",\"2700\""), time);
    assertTrue(time.contains("\"1234567891\",\"2009\",\"02\",\"13\",\"23\",\"31\",\"31\",\"1\",\"300\""), time);
    // 1234570000 is 400 s after midnight of 2009-02-14, hence 00:06:40.
    assertTrue(time.contains("\"1234570000\",\"2009\",\"02\",\"14\",\"00\",\"06\",\"40\",\"1\",\"100\""), time);
    // Header plus five distinct seconds.
    assertEquals(6, time.lines().count());
    String hosts = Jobs.read(out, "agg_host.csv");
    // new.example.com gets id 5, after the four hosts of the first run.
    assertTrue(hosts.contains("\"1\",\"www.example.com\",\"3\",\"2700\"") && hosts.contains("\"5\",\"new.example.com\",\"1\",\"100\""));
  }

  @Test
  void storedAggregatesKeepEachKeyAndMeasureOfOwnSchema() throws Exception {
    // two levels that join to the same text, and count between two sums
    Path schema = Jobs.write(out, "schema.xml", "<AggName name=\"agg_mimes\">\n<AggLevel column=\"mime\"/>\n"
        + "<AggLevel column=\"mimesub\"/>\n<AggMeasure column=\"count\"/>\n<AggMeasure column=\"bytes\"/>\n"
        + "<AggMeasure column=\"duration\"/>\n</AggName>\n<Measure name=\"bytes\" column=\"bytes\" aggregator=\"sum\"/>\n"
        + "<Measure name=\"count\" column=\"count\" aggregator=\"count\"/>\n"
        + "<Measure name=\"duration\" column=\"duration\" aggregator=\"sum\"/>\n");
    // Each pass opens a new Aggregator on the same output directory, so the third text/html line
    // adds to the row stored by the first.
    for (String mime : List.of("text/html", "texthtml", "text/html")) {
      Aggregator aggregator = new Aggregator(schema.toString(), out + "/");
      aggregator.process(ParseTest.parse("100", "GET", "http://www.example.com/", mime));
      aggregator.close();
    }
    String mimes = Jobs.read(out, "agg_mimes.csv");
    // text/html is split into levels text and html, while texthtml keeps an empty second level;
    // each line carries 100 bytes and duration 120, so the two text/html lines sum to 200 bytes,
    // count 2 and 240, and the other stays at 100, 1 and 120.
    assertTrue(mimes.contains("\"text\",\"html\",\"200\",\"2\",\"240\"")
        && mimes.contains("\"texthtml\",\"\",\"100\",\"1\",\"120\""), mimes);
  }
}
