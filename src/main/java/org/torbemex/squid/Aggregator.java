/*
 * Reads aggregate definitions from a schema file, builds one Aggregate for each, and routes every
 * log through all of them. Construction parses the file. Then an output directory or a database
 * connection is set, and each aggregate loads its stored rows. process feeds logs in, getId reads
 * row ids back, and close writes everything to the database or to CSV.
 */
package org.torbemex.squid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

public class Aggregator {

  public static final boolean idSerial = false;
  ConcurrentHashMap<String, Aggregate> aggregates = new ConcurrentHashMap<String, Aggregate>();
  /**
   * Formats a date as six quoted parts, each followed by a comma. AggRow.csv writes this slice and
   * Aggregate.load parses it back; one instance serves all aggregates.
   */
  static SimpleDateFormat csvTime = new SimpleDateFormat("\"yyyy\",\"MM\",\"dd\",\"HH\",\"mm\",\"ss\",");
  String outDir;
  Connection conn;

  public Aggregator(String file) throws Exception {
    long time = System.currentTimeMillis();
    parse(file);
    System.err.println("Parsed " + file + " in " + (System.currentTimeMillis() - time) + " ms");
  }

  public Aggregator(String file, String outDir) throws Exception {
    this(file);
    // outDir must be set before load, which reads the CSV files from it.
    this.outDir = outDir;
    load();
  }

  public Aggregator(String file, Connection conn) throws Exception {
    this(file);
    this.conn = conn;
    load();
  }

  public Aggregate get(String name) {
    return aggregates.get(name);
  }

  public void load() {
    long time = System.currentTimeMillis();
    for (Aggregate agg : aggregates.values()) {
      agg.load();
    }

    time = System.currentTimeMillis() - time;
    System.err.println("Loaded " + aggregates.size() + " aggregates in " + time + " ms");
  }

  /**
   * Every aggregate gets the same log object, so an id one aggregate writes into it is visible to
   * those that run later. ConcurrentHashMap does not fix the iteration order.
   */
  public void process(SquidLog log) {
    try {
      for (Aggregate a : aggregates.values()) {
        a.aggregate(log);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Saves to the database when connected, otherwise writes CSV; a failure ends the process.
   */
  public void close() {
    try {
      if (conn != null) {
        save();
        conn.close();
      } else {
        csv();
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Reads one line at a time, so each tag and its attributes must sit on one line. An attribute
   * value is cut from after its opening quote up to the next quote.
   */
  public void parse(String fileName) throws Exception {
    File file = new File(fileName);
    BufferedReader in = new BufferedReader(new FileReader(file));
    String line = null;
    Aggregate agg = null;
    while ((line = in.readLine()) != null) {
      int start, end;
      if (line.indexOf("<AggName") >= 0) {
        // prepare new aggregate
        start = line.indexOf("name=\"") + "name=\"".length();
        end = line.indexOf("\"", start + 1);
        String aggName = line.substring(start, end);
        // The levels and measure names that follow belong to this aggregate until its closing tag.
        agg = new Aggregate(aggName, this);

      } else if (line.indexOf("<AggMeasure") >= 0) {
        // measure
        start = line.indexOf("column=\"") + "column=\"".length();
        end = line.indexOf("\"", start + 1);
        String measure = line.substring(start, end);
        agg.addMeasureName(measure);
      } else if (line.indexOf("<AggLevel") >= 0) {
        // level
        start = line.indexOf("column=\"") + "column=\"".length();
        end = line.indexOf("\"", start + 1);
        String level = line.substring(start, end);
        agg.addLevel(level);
      } else if (line.indexOf("</AggName>") >= 0) {
        // Only a closed aggregate is registered, and only registered aggregates receive measure
        // definitions.
        aggregates.put(agg.name, agg);
        agg = null;
      } else if (line.indexOf("</Table>") >= 0) {
        // end of a table, nothing to read here
      } else {
        // measure definitions - search through known aggregates
        if (line.indexOf("<Measure") >= 0) {
          start = line.indexOf("name=\"") + "name=\"".length();
          end = line.indexOf("\"", start + 1);
          String measureName = line.substring(start, end);

          start = line.indexOf("column=\"") + "column=\"".length();
          end = line.indexOf("\"", start + 1);
          String column = line.substring(start, end);

          start = line.indexOf("aggregator=\"") + "aggregator=\"".length();
          end = line.indexOf("\"", start + 1);
          String aggregator = line.substring(start, end);

          Measure m = new Measure(measureName, column, aggregator);
          // A definition reaches only aggregates already registered, so it must follow the
          // aggregates that use it. Each aggregate keeps a copy only if it listed the name.
          for (Aggregate a : aggregates.values()) {
            a.setMeasure(m);
          }
        }
      }
    }

    in.close();
  }

  public void print() {
    for (Aggregate agg : aggregates.values()) {
      System.out.println(agg);
    }
  }

  public void dump() {
    for (Aggregate agg : aggregates.values()) {
      agg.dump();
    }
  }

  public void csv() throws FileNotFoundException {
    for (Aggregate agg : aggregates.values()) {
      agg.csv();
    }
  }

  public void save() {
    long time = System.currentTimeMillis();
    for (Aggregate agg : aggregates.values()) {
      try {
        agg.save();
      } catch (Exception e) {
        System.err.println("Cannot save aggregate " + agg.name + " - " + e);
        e.printStackTrace();
        System.exit(1);
      }
    }

    time = System.currentTimeMillis() - time;
    System.err.println("Saved " + aggregates.size() + " aggregates in " + time + " ms");
  }

  /**
   * Blocks, polling every 10 ms, until another thread has aggregated a row for this log's key,
   * then returns that row's id.
   */
  public long getId(String aggName, SquidLog log) {
    Aggregate agg = aggregates.get(aggName);
    try {
      // need to wait!
      AggRow row = agg.get(log);
      while (row == null) {
        System.err
            .println("Unknown key " + agg.key(log) + " for " + aggName + " size: " + agg.values.size());
        Thread.sleep(10);
        row = agg.get(log);
      }
      return row.db_id;
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // Parses the schema named by the first argument and prints each aggregate's levels and
    // measures.
    Aggregator agg = new Aggregator(args[0]);
    agg.print();
  }
}
