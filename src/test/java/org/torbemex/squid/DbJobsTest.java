/*
 * Runs the db mode of SquidLog against a local PostgreSQL database and checks the stored rows with
 * SQL. Before each test it drops every table whose name starts with p_ and truncates the fact
 * table and the aggregates, so each test starts empty; afterwards the connection is closed.
 * Expected values follow from the log texts in Jobs, and query renders any result as plain text so
 * it can be compared exactly.
 */
package org.torbemex.squid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The db jobs against database squidlog on localhost, made from etc/squidlog.sql. */
class DbJobsTest {
  @TempDir
  Path out;
  Connection conn;

  @BeforeEach
  void emptyTables() throws Exception {
    conn = DriverManager.getConnection("jdbc:postgresql://localhost/squidlog", "postgres", "");
    try (Statement s = conn.createStatement()) {
      // The underscore is escaped because in LIKE it matches any single character; an empty result
      // still splits into one empty string, which the check below skips.
      for (String partition : query("select tablename from pg_tables where tablename like 'p\\_%'").split("\n")) {
        if (!partition.isEmpty()) {
          // Partition names such as p_proxy-1.example.com_20090213_get contain dots and dashes, so
          // they must be quoted.
          s.execute("drop table " + SquidLog.quoted(partition));
        }
      }
      s.execute("truncate squidlog, " + String.join(", ", CsvJobsTest.AGGREGATES));
    }
  }

  @AfterEach
  void disconnect() throws Exception {
    conn.close();
  }

  /** Rows as lines, columns joined by '|'. */
  String query(String sql) throws Exception {
    // Each row becomes one line with its columns in order; an SQL NULL comes out as the text null.
    StringBuilder sb = new StringBuilder();
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          sb.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  @Test
  void allSingleStoresFactsAndAggregates() throws Exception {
    assertEquals(0, Jobs.run(out, "db", "all", "single", "proxy1", Jobs.write(out, "a.log", Jobs.LOG).toString()));
    // The product of all eight ids is 0 if any id is 0, so all five rows must have every id set.
    assertEquals("5\n", query("select count(*) from squidlog where server_id * time_id * clientip_id * resultcodes_id"
        + " * method_id * host_id * cachecodes_id * mimes_id <> 0"));
    // Ordered by id, the methods come in the order they first appear: GET on line one, POST on
    // line three, CONNECT on line four.
    assertEquals("GET|3|2200\nPOST|1|300\nCONNECT|1|4000\n", query("select method, count, bytes from agg_method order by db_id"));
    assertEquals("www.example.com|2|2000\n", query("select host, count, bytes from agg_host where count > 1"));
    // The first two lines share second 1234567890, so five lines leave four seconds.
    assertEquals("1234567890|2009-02-13 23:31:30|2\n1234567891|2009-02-13 23:31:31|1\n"
        + "1234654290|2009-02-14 23:31:30|1\n1234654291|2009-02-14 23:31:31|1\n",
        query("select db_id, time, count from agg_time order by db_id"));
  }

  @Test
  void allPartCreatesCheckedPartitions() throws Exception {
    // The mixed-case server name appears lowercased in the partition names.
    assertEquals(0, Jobs.run(out, "db", "all", "part", "Proxy-1.example.com", Jobs.write(out, "a.log", Jobs.LOG).toString()));
    String get = query("select db_id from agg_method where method = 'GET'").trim();
    String p = "p_proxy-1.example.com_2009021";
    // Each partition's row count is taken through tableoid on the parent: GET lines one and two on
    // the 13th, the POST on the 13th, the GET of line five on the 14th and the CONNECT on the
    // 14th.
    assertEquals(p + "3_get|2|CHECK (((server_id = 1) AND (method_id = " + get
        + ") AND (time_id >= 1234483200) AND (time_id < 1234569600)))\n"
        + p + "3_other|1|CHECK (((server_id = 1) AND (method_id <> " + get
        + ") AND (time_id >= 1234483200) AND (time_id < 1234569600)))\n"
        + p + "4_get|1|CHECK (((server_id = 1) AND (method_id = " + get
        + ") AND (time_id >= 1234569600) AND (time_id < 1234656000)))\n"
        + p + "4_other|1|CHECK (((server_id = 1) AND (method_id <> " + get
        + ") AND (time_id >= 1234569600) AND (time_id < 1234656000)))\n",
        query("select c.relname, (select count(*) from squidlog f where f.tableoid = c.oid), pg_get_constraintdef(k.oid)"
            + " from pg_inherits i join pg_class c on c.oid = i.inhrelid join pg_constraint k on k.conrelid = c.oid"
            + " where i.inhparent = 'squidlog'::regclass order by 1"));
  }

  @Test
  void secondRunAddsToStoredAggregates() throws Exception {
    assertEquals(0, Jobs.run(out, "db", "all", "single", "proxy1", Jobs.write(out, "a.log", Jobs.LOG).toString()));
    assertEquals(0, Jobs.run(out, "db", "all", "single", "proxy2", Jobs.write(out, "b.log", Jobs.LOG2).toString()));
    // Both runs add to the same rows: second 1234567890 gathers two lines of the first log and one
    // of the second.
    assertEquals("1234567890|2009-02-13 23:31:30|3|2700\n1234567891|2009-02-13 23:31:31|1|300\n"
        + "1234570000|2009-02-14 00:06:40|1|100\n1234654290|2009-02-14 23:31:30|1|4000\n"
        + "1234654291|2009-02-14 23:31:31|1|200\n", query("select * from agg_time order by db_id"));
    assertEquals("proxy1|5|6500\nproxy2|2|800\n", query("select server, count, bytes from agg_server order by db_id"));
    assertEquals("www.example.com|3|2700\nnew.example.com|1|100\n",
        query("select host, count, bytes from agg_host where host in ('www.example.com', 'new.example.com') order by db_id"));
    // Facts are added rather than replaced, five plus two rows.
    assertEquals("7\n", query("select count(*) from squidlog"));
  }

  @Test
  void aggregateOnlyStoresNoFacts() throws Exception {
    assertEquals(0, Jobs.run(out, "db", "aggregate", "part", "proxy1", Jobs.write(out, "a.log", Jobs.LOG).toString()));
    assertEquals("GET|3|2200\nPOST|1|300\nCONNECT|1|4000\n", query("select method, count, bytes from agg_method order by db_id"));
    // There are no fact rows and no inheritance link at all, so part mode created no partitions.
    assertEquals("0|0\n", query("select count(*), (select count(*) from pg_inherits) from squidlog"));
  }

  @Test
  void oneLineLogReachesFactsAndAggregates() throws Exception {
    String line = Jobs.LOG.substring(0, Jobs.LOG.indexOf('\n') + 1);
    // A log of just the first line, newline included.
    assertEquals(0, Jobs.run(out, "db", "all", "single", "proxy1", Jobs.write(out, "a.log", line).toString()));
    assertEquals("1\n", query("select count(*) from squidlog"));
    for (String agg : CsvJobsTest.AGGREGATES) {
      // Each aggregate gets one row with that line's count 1 and 1500 bytes.
      assertEquals("1|1500\n", query("select count, bytes from " + agg), agg);
    }
  }
}
