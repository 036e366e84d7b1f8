/*
 * Describes one measure and accumulates its value for one row: sum adds a long SquidLog field, and
 * count counts logs.
 */
package org.torbemex.squid;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

public class Measure {

  public String name;
  public String column;
  public String aggregator;
  Field field;
  AtomicLong measure = new AtomicLong(0);

  public Measure(String name, String column, String aggregator) throws NoSuchFieldException {
    this.name = name;
    this.column = column;
    this.aggregator = aggregator;
    // count needs no source field, so field stays null for it.
    if (!"count".equals(aggregator))
      field = SquidLog.class.getField(column);
  }

  /**
   * The copy shares the field but gets a fresh counter at zero, because the counter is not copied.
   */
  public Measure(Measure m) {
    name = m.name;
    column = m.column;
    aggregator = m.aggregator;
    field = m.field;
  }

  public void measure(SquidLog log) throws IllegalAccessException {
    if ("sum".equals(aggregator)) {
      measure.addAndGet(field.getLong(log));
    } else if ("count".equals(aggregator)) {
      measure.incrementAndGet();
    } else {
      // Any other aggregator name fails here, at the first log, not at parse time.
      throw new RuntimeException("Unsupported aggregator: " + aggregator);
    }
  }

  public void setCount(long c) {
    measure.set(c);
  }

  public long measure() {
    return measure.get();
  }

  public String toString() {
    return aggregator + "(" + column + ")";
  }
}
