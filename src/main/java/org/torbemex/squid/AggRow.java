/*
 * Holds one aggregated row: the level values that identify it, its own copies of the aggregate's
 * measures, and its database id. Aggregate.aggregate creates rows and feeds logs into them one at
 * a time through measure; the row is then written out as text or CSV.
 */
package org.torbemex.squid;

import java.util.LinkedList;
import java.util.List;

public class AggRow {
  public long db_id;
  public LinkedList<Measure> measures = new LinkedList<Measure>();

  /**
   * Level values taken from the log that created the row, in level order; a time aggregate holds a
   * single Date here.
   */
  public LinkedList keys;
  Levels levels;

  public AggRow(Levels levels, List<Measure> measures,
      SquidLog log) throws IllegalAccessException {
    this.levels = levels;
    keys = levels.keyList(log);
    for (Measure m : measures) {
      // Each copy starts at zero, so rows never share counters.
      this.measures.add(new Measure(m));
    }
  }

  public boolean startsWith(String key) {
    return keys.getFirst().equals(key);
  }

  public void measure(SquidLog log) throws IllegalAccessException {
    for (Measure m : measures) {
      m.measure(log);
    }
  }

  /**
   * Overwrites only the first count measure; reloading uses it to restore a stored count.
   */
  public void setCount(long count) throws IllegalAccessException {
    for (Measure m : measures) {
      if ("count".equals(m.aggregator)) {
        m.setCount(count);
        break;
      }
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Object val : keys) {
      sb.append(val);
      sb.append(" ");
    }
    for (Measure m : measures) {
      sb.append(m.measure());
      sb.append(" ");
    }
    return sb.toString();
  }

  public String csv() {
    StringBuilder sb = new StringBuilder();
    sb.append("\"");
    sb.append(db_id);
    sb.append("\",");
    // csvTime already ends with a comma, so no separator is added after it.
    if (levels.timeDimension) {
      // the time key is written as its separate date parts
      sb.append(Aggregator.csvTime.format(keys.getFirst()));
    } else {
      for (Object val : keys) {
        sb.append("\"");
        sb.append(val);
        sb.append("\",");
      }
    }
    for (Measure m : measures) {
      sb.append("\"");
      sb.append(m.measure());
      sb.append("\",");
    }
    // db_id always adds a comma, so there is always one to drop.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

}
