/*
 * Holds an aggregate's level columns and the SquidLog fields they read, and turns a log into a row
 * key or a key list. Levels made only of date parts collapse into one time level.
 */
package org.torbemex.squid;

import java.lang.reflect.Field;
import java.util.LinkedList;

public class Levels {
  public LinkedList<String> levels = new LinkedList<String>();
  // SquidLog fields read for each level
  public LinkedList<Field> fields = new LinkedList<Field>();
  /**
   * Starts true and stays true only while every level added is a date part.
   */
  public boolean timeDimension = true;

  public void add(String level) throws NoSuchFieldException {
    timeDimension &= isTimeField(level);
    // Example: levels year, month and day give one level named time, read from SquidLog.time. A
    // non-date level added later turns the flag off and is appended, and time stays in place.
    if (timeDimension) {
      if (levels.size() == 0) {
        levels.add("time");
        fields.add(SquidLog.class.getField("time"));
      }
    } else {
      levels.add(level);
      fields.add(SquidLog.class.getField(level));
    }
  }

  public boolean contains(String name) {
    return levels.contains(name);
  }

  public int size() {
    return levels.size();
  }

  public boolean isTimeField(String fieldName) {
    // The match ignores case, so Month matches.
    return "year month day hour minute second".indexOf(fieldName.toLowerCase()) >= 0;
  }

  /**
   * The key is the level field values in level order, joined with a tab, which no log token
   * holds, so distinct values never make the same key.
   */
  public String key(Object log) throws IllegalAccessException {
    StringBuilder sb = new StringBuilder();
    for (Field field : fields) {
      if (field != fields.getFirst())
        sb.append("\t");
      sb.append(field.get(log));
    }
    return sb.toString();
  }

  /**
   * Raw values in the same order as key; AggRow keeps them for output and saving.
   */
  public LinkedList keyList(Object log) throws IllegalAccessException {
    LinkedList ret = new LinkedList();
    for (Field field : fields) {
      ret.add(field.get(log));
    }
    return ret;
  }

  public String toString() {
    StringBuilder ret = new StringBuilder();
    for (String level : levels) {
      ret.append(level);
      ret.append(" ");
    }
    return ret.toString();
  }

  public String csv() {
    StringBuilder ret = new StringBuilder();
    ret.append("\"db_id\",");
    if (timeDimension) {
      // Each header ends with a comma so the measure names can follow.
      ret.append("\"year\",\"month\",\"day\",\"hour\",\"minute\",\"second\",");
    } else {
      for (String level : levels) {
        ret.append("\"");
        ret.append(level);
        ret.append("\",");
      }
    }
    return ret.toString();
  }
}
