/*
 * Keeps the in-memory rows of one named aggregate, keyed by the tab-joined level values, and moves
 * them between a log stream, a database table and CSV files. The Aggregator adds levels and
 * measure names while parsing, then load maps stored columns to SquidLog fields through checkField
 * and replays each stored row through aggregate. Live logs then go through aggregate, which finds
 * or creates the row under this object's lock and adds the log to its measures. save writes rows
 * back to the table, and csv writes a file plus a copy script.
 */
package org.torbemex.squid;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Aggregate {

  public String name;
  /**
   * Measure names listed in this aggregate's definition; setMeasure keeps only definitions whose
   * name is here.
   */
  LinkedList<String> lMeasures = new LinkedList<String>();
  /**
   * Copies of the matched measure definitions, in definition order, used as templates for every
   * new row.
   */
  LinkedList<Measure> measures = new LinkedList<Measure>();
  HashMap<String, AggRow> values = new HashMap<String, AggRow>();
  Levels levels = new Levels();
  /**
   * Recorded column names in stored order; setFields and the CSV reader walk them by position.
   */
  LinkedList<String> names = new LinkedList<String>();
  /**
   * SquidLog field for each column slot; a null slot marks db_id, the count or a time part. Sized
   * in load.
   */
  Field[] fields;
  /**
   * SquidLog field that receives a row's db_id after each aggregate call; null when the name
   * yields no such field.
   */
  Field keyField;
  /**
   * Highest id handed out so far; each new non-time row takes the next value.
   */
  long max_id = 0;

  Aggregator aggregator;

  public Aggregate(String name, Aggregator owner) {
    this.name = name;
    aggregator = owner;

    // read squidlog field with this agg's key (smth. _id)
    String fieldName = name.substring(name.indexOf("_") + 1);
    // Example: agg_user gives user, then user_id. A remainder that still holds an underscore, such
    // as agg_a_b, gets no key field. With no underscore at all, indexOf gives -1, so the whole
    // name is used.
    if (fieldName.indexOf("_") < 0) {
      fieldName += "_id";
      try {
        keyField = SquidLog.class.getDeclaredField(fieldName);
      } catch (NoSuchFieldException nsfe) {
        // A missing field is only reported; keyField stays null and aggregate then skips writing
        // the id.
        System.err.println("No such field: " + fieldName);
      }
    }
  }

  public AggRow get(String key) {
    return values.get(key);
  }

  public Iterator<AggRow> iterator() {
    return values.values().iterator();
  }

  /**
   * Checks if given field is either column name, or one of measures; names
   * that match neither are not recorded
   */
  void checkField(String fieldName, List<String> names, Field[] fields) throws NoSuchFieldException {
    // A slot left null is read by setFields as the fact count. db_id also leaves its slot null, so
    // the count column must come after it for its value to stick.
    // A measure's slot is its column index, less the time parts after the first, which share
    // the time level's slot.
    int offset = 0;
    // Counts the time-part columns recorded so far; this decides how far a measure slot shifts
    // left.
    for (String name : names) {
      if (levels.timeDimension && levels.isTimeField(name))
        offset++;
    }
    if ("db_id".equals(fieldName)) {
      // no field to map
    } else if (levels.contains(fieldName)) {
      // map to levels
      fields[names.size()] = SquidLog.class.getField(fieldName);
    } else if (levels.timeDimension && levels.isTimeField(fieldName)) {
      // time parts are read together as one time value
    } else {
      // map to measures
      for (Measure m : measures) {
        if (m.name.equals(fieldName)) {
          // Example: after db_id and six time parts, names has 7 entries and offset is 6, so a sum
          // measure takes slot 7 - 5 = 2, right after the time level's slot 1. A count measure
          // keeps a null slot.
          if (!"count".equals(fieldName))
            fields[names.size() - Math.max(offset - 1, 0)] = SquidLog.class.getField(fieldName);
          names.add(fieldName);
          return;
        }
      }
      return;
    }
    // The name is appended after the slot is set, so names.size() above is the index this column
    // gets.
    names.add(fieldName);
  }

  /**
   * Copies one result-set row into log by position, choosing the getter from the field's type, and
   * returns the value read for the last null slot. JDBC columns are 1-based, hence i + 1.
   */
  long setFields(SquidLog log, ResultSet rs) throws SQLException, IllegalAccessException {
    long factCnt = 0;
    for (int i = 0; i < names.size(); i++) {
      if (fields[i] == null) {
        factCnt = rs.getLong(i + 1);
      } else if (long.class.equals(fields[i].getType())) {
        fields[i].set(log, rs.getLong(i + 1));
      } else if (Date.class.equals(fields[i].getType())) {
        // a timestamp keeps the time of day, and the key needs a java.util.Date like parse() makes
        fields[i].set(log, new Date(rs.getTimestamp(i + 1).getTime()));
      } else {
        fields[i].set(log, rs.getString(i + 1));
      }
    }
    return factCnt;
  }

  public boolean timeDimension() {
    return levels.timeDimension;
  }

  /**
   * Loads previously aggregated rows from the database, or from the CSV file
   */
  public void load() {
    long time = System.currentTimeMillis();
    long factCnt = 0;
    // One slot for each level and each measure, plus one for db_id.
    fields = new Field[levels.size() + measures.size() + 1];
    if (aggregator.conn != null) {
      Statement s = null;
      try {
        s = aggregator.conn.createStatement();
        // Columns are mapped from the result metadata, so the table's column order sets the slot
        // order.
        ResultSet rs = s.executeQuery("select * from " + name);
        // make aggregated fields
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
          String fieldName = rsmd.getColumnName(i + 1);
          checkField(fieldName, names, fields);
        }
        while (rs.next()) {
          SquidLog log = new SquidLog();
          factCnt = setFields(log, rs);
          // aggregate adds the replayed log once: a sum adds the stored total to a zero counter,
          // and count becomes 1, which setCount then replaces with the stored count. Calling
          // setCount first would leave the count one too high.
          AggRow row = this.aggregate(log);
          row.setCount(factCnt);
          // The stored id replaces the one aggregate just assigned.
          row.db_id = rs.getLong("db_id");
          if (row.db_id > max_id)
            max_id = row.db_id;
        }
        time = System.currentTimeMillis() - time;
        System.err.println("Loaded " + values.size() + " rows from table " + name + " in " + time + " ms");
        rs.close();
        s.close();
      } catch (Exception e) {
        System.err.println("Error loading aggregate " + name + ": " + e);
        e.printStackTrace();
        // Any load failure ends the process.
        System.exit(1);
      }
    } else if (aggregator.outDir != null) {
      // outDir is joined to the name as is, so it needs a trailing separator.
      File file = new File(aggregator.outDir + name + ".csv");
      // With no file there is nothing to load, and the aggregate starts empty.
      if (file.exists()) {
        int rowCount = 1;
        try {
          BufferedReader in = new BufferedReader(new FileReader(file));
          // read header row
          String line = in.readLine();
          long maxId = 0;
          if (line != null) {
            int start = 0;
            // Each header name is the text between a pair of quotes. start then moves past the
            // next comma; when no comma is left, indexOf gives -1, start becomes 0, and the loop
            // ends.
            while (start >= 0) {
              int end = line.indexOf("\"", start + 1);
              String fieldName = line.substring(start + 1, end);
              checkField(fieldName, names, fields);
              // advance
              start = line.indexOf(",", end + 1) + 1;
              if (start == 0)
                break;
            }
            // A non-time file must hold exactly db_id, every level and every measure. Time files
            // skip this check because six date columns stand in for one level.
            if (!levels.timeDimension && names.size() != measures.size() + levels.size() + 1) {
              System.err.println("ERROR: Levels: " + levels.size() + " measures: " + measures.size() + " columns in "
                  + file + ": " + names.size());
              System.exit(1);
            }
            // read rows
            while ((line = in.readLine()) != null) {
              rowCount++;
              start = 0;
              int end = 0;
              int i = 0;
              SquidLog log = new SquidLog();
              long aggRowId = 0;
              int timeStart = 0;
              int timeEnd = 0;
              int timeIndex = 0;
              // Values are walked in header order. i is the field slot, which lags behind the
              // column position for time parts.
              for (String name : names) {
                end = line.indexOf("\"", start + 1);
                String val = line.substring(start + 1, end);
                // check if field exists
                if (fields[i] == null) {
                  if ("db_id".equals(name)) {
                    aggRowId = Long.parseLong(val);
                  } else if (levels.timeDimension && levels.isTimeField(name)) {
                    // db_id is the first column, so a time column never starts at 0, and zero can
                    // mean not yet seen.
                    if (timeStart == 0) {
                      timeStart = start;
                      timeIndex = i;
                    } else {
                      // the time columns share the one field slot of the time level
                      i--;
                    }
                    // end + 2 steps past the closing quote and its comma, so the slice covers all
                    // six quoted parts with their trailing comma, the shape csvTime formats and
                    // parses.
                    timeEnd = end + 2;
                  } else {
                    // Any other null slot holds the stored count.
                    factCnt = Long.parseLong(val);
                  }
                } else if (long.class.equals(fields[i].getType())) {
                  fields[i].set(log, Long.parseLong(val));
                } else if (Date.class.equals(fields[i].getType())) {
                  fields[i].set(log, Aggregator.csvTime.parse(val));
                  throw new RuntimeException("pasmater");
                } else {
                  fields[i].set(log, val);
                }
                // advance
                start = line.indexOf(",", end + 1) + 1;
                i++;
              }
              // The six date parts are parsed together into the single time level.
              if (timeStart != 0 && timeEnd != 0) {
                String sTime = line.substring(timeStart, timeEnd);
                log.time = Aggregator.csvTime.parse(sTime);
                timeStart = timeEnd = 0;
              }
              // As on the database path, aggregate runs before setCount so the stored count wins.
              AggRow row = aggregate(log);
              row.setCount(factCnt);
              row.db_id = aggRowId;
              if (aggRowId > maxId)
                maxId = aggRowId;
            }
            time = System.currentTimeMillis() - time;
            System.err.println(
                "Loaded " + rowCount + " lines from " + file + " in " + time + " ms, size=" + values.size());
          } else {
            System.err.println("Empty aggregate file: " + file);
          }
          max_id = maxId;
          in.close();
        } catch (Exception e) {
          System.err.println("Error loading aggregate " + file + " line " + rowCount);
          e.printStackTrace();
          System.exit(1);
        }
      }
    }

  }

  public void addLevel(String level) throws NoSuchFieldException {
    levels.add(level);
  }

  public void addMeasureName(String measure) {
    lMeasures.add(measure);
  }

  public void setMeasure(Measure m) {
    for (String mName : lMeasures) {
      if (mName.equals(m.name)) {
        measures.add(new Measure(m));
        break;
      }
    }
  }

  /**
   * Finds or creates the row for the log's key, then adds the log to it. The key is built outside
   * the lock. Only the lookup and insert hold this object's lock, so two threads with the same new
   * key still make one row. Measures are updated outside the lock through atomic counters.
   */
  public AggRow aggregate(SquidLog log) throws IllegalAccessException {
    String key = levels.key(log);
    AggRow val = null;
    synchronized (this) {
      val = values.get(key);
      if (val == null) {
        // max_id advances for every new row, even time rows whose id comes from log.time_id.
        max_id++;
        val = new AggRow(levels, measures, log);
        // assign the key only when this is a new row
        if (levels.timeDimension) {
          val.db_id = log.time_id;
        } else {
          val.db_id = max_id;
        }
        values.put(key, val);
      }
    }
    // Writing the id back into the log lets anything that reads the same log afterwards see this
    // row's id.
    if (keyField != null) {
      keyField.setLong(log, val.db_id);
    }
    val.measure(log);
    return val;
  }

  public AggRow get(SquidLog log) throws IllegalAccessException {
    return values.get(levels.key(log));
  }

  public String key(SquidLog log) throws IllegalAccessException {
    return levels.key(log);
  }

  public String toString() {
    StringBuilder m = new StringBuilder();
    for (Measure measure : measures) {
      m.append(measure.name);
      m.append(":");
      m.append(measure);
      m.append(" ");
    }
    return name + ": " + levels + "- " + m;
  }

  /**
   * Updates rows already in the table, inserts the rest, then commits. Matched rows are removed
   * from values, so afterwards values holds only the rows that were inserted.
   */
  public void save() throws SQLException, IllegalAccessException {
    long time = System.currentTimeMillis();

    // find entries that exist in DB and update them
    Statement s = aggregator.conn.createStatement(
        ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = s.executeQuery("select * from " + name);
    int oldRows = 0;
    while (rs.next()) {
      SquidLog log = new SquidLog();
      // Rebuilding the key from the stored level columns finds the matching in-memory row.
      setFields(log, rs);
      String key = levels.key(log);
      AggRow val = values.get(key);
      if (val == null) {
        // A stored row with no in-memory row ends the process.
        System.err.println("Cannot find aggregated row " + key);
        System.exit(1);
      } else {
        for (Measure m : val.measures) {
          // Measure columns are matched by measure name.
          rs.updateLong(m.name, m.measure());
        }
        rs.updateRow();
        oldRows++;
        values.remove(key);
      }
    }

    // remaining objects are aggregated that are not in DB
    Iterator<AggRow> it = values.values().iterator();
    while (it.hasNext()) {
      rs.moveToInsertRow();
      AggRow val = it.next();

      rs.updateLong("db_id", val.db_id);

      // Level names and key values are walked side by side, both in level order.
      Iterator<String> nameIt = levels.levels.iterator();
      Iterator valIt = val.keys.iterator();
      for (int i = 1; i <= levels.size(); i++) {
        String field = nameIt.next();
        Object value = valIt.next();
        if (value instanceof String) {
          rs.updateString(field, (String) value);
        } else if (value instanceof Date) {
          rs.updateTimestamp(field, new Timestamp(((Date) value).getTime()));
        } else {
          System.err.println("Cannot update aggregate " + this.name + " field " + field + " to " + value + " - "
              + value.getClass().getName());
          System.exit(1);
        }
      }
      Iterator<Measure> mIt = val.measures.iterator();
      // The index only counts the measures; the iterator supplies them.
      for (int i = levels.size() + 1; i < levels.size() + measures.size() + 1; i++) {
        Measure m = mIt.next();
        rs.updateLong(m.name, m.measure());
      }
      rs.insertRow();
    }
    aggregator.conn.commit();
    rs.close();
    s.close();
    time = System.currentTimeMillis() - time;
    // values.size() here is the number of inserted rows, since matched rows were removed above.
    System.err.println("Saved " + name + " old/new/total " + oldRows + "/" + values.size() + "/"
        + (oldRows + values.size()) + " rows in " + time + " ms");
  }

  public void dump() {
    System.out.println("-------------- " + name + " --------------");
    System.out.println(this);
    System.out.println("-------------- " + name + " --------------");
    Iterator<AggRow> it = values.values().iterator();
    while (it.hasNext()) {
      System.out.println(it.next());
    }
  }

  /**
   * Writes the header from levels.csv plus the quoted measure names, then one line per row, and
   * returns the row count.
   */
  public int csv(PrintStream out) {
    int cnt = 0;

    out.print(levels.csv());
    StringBuilder m = new StringBuilder();
    for (Measure measure : measures) {
      m.append("\"");
      m.append(measure.name);
      m.append("\",");
    }
    // Drops the last comma; this assumes at least one measure.
    m.setLength(m.length() - 1);
    out.println(m);

    Iterator<AggRow> it = values.values().iterator();
    while (it.hasNext()) {
      out.println(it.next().csv());
      cnt++;
    }
    return cnt;
  }

  /**
   * Writes name.csv, then a name.sql holding a copy command that loads that file and skips its
   * header.
   */
  public void csv() throws FileNotFoundException {
    File file = new File(aggregator.outDir + name + ".csv");
    PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
    int cnt = csv(out);
    out.close();

    // make psql copy script
    File sqlFile = new File(aggregator.outDir + name + ".sql");
    PrintStream sqlOut = new PrintStream(new FileOutputStream(sqlFile));
    StringBuilder sb = new StringBuilder();
    sb.append("copy ");
    sb.append(name);
    sb.append(" (");
    sb.append("\"db_id\",");
    if (this.timeDimension()) {
      // Time aggregates list the six date columns that csvTime writes.
      sb.append("\"year\", \"month\", \"day\", \"hour\", \"minute\", \"second\", ");
    } else {
      for (String l : levels.levels) {
        sb.append(l);
        sb.append(",");
      }
    }
    for (Measure m : measures) {
      sb.append(m.name);
      sb.append(",");
    }
    sb.setLength(sb.length() - 1);
    sb.append(") from '" + file + "' csv header;");
    sqlOut.println(sb);
    sqlOut.close();

    System.err.println("Wrote " + file + " - " + cnt + " records");
  }
}
