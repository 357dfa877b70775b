/*
 * Keeps a table of status records keyed by main and sub identifiers. Each record holds an update
 * counter, first and last timestamps, one int, float or text value, and visible and warning flags.
 * The addDataStat overloads create or refresh records, and the getters find them by exact or
 * partial key. A runnable re-posts itself on the activity each second to drop records not updated
 * recently. Every access to the map locks the map itself, and the cached sorted key list is reset
 * whenever records are added or cleared.
 */
package com.eldatia.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DataStats
{
  private BaseActivity baseActivity;
  private DataStatsMap dataStatsMap = new DataStatsMap();
  private final long ONE_SECOND = 1000;
  private int timeout = 10;

  /**
   * Re-posts itself after every pass, giving a one-second pruning cycle.
   */
  private Runnable trimDataStats = new Runnable()
  {
    @Override
    public void run()
    {
      long now = System.currentTimeMillis();
      ArrayList<String> keysToRemove;
      // Keys are copied to a list first, since removing from the map while iterating its key set
      // would throw ConcurrentModificationException.
      synchronized (dataStatsMap)
      {
        // determine keys to remove
        keysToRemove = new ArrayList<String>(dataStatsMap.keySet());
        for (String key:keysToRemove)
        {
          // With the default timeout of 10, a visible record goes 30 seconds after its last update
          // and a hidden one after 10 seconds.
          DataRecord dr = dataStatsMap.get(key);
          // remove visible data only after 3 * "timeout" seconds
          // remove invisible data already after "timeout" seconds
          if (now - dr.lastTimestamp > (dr.visible ? 3:1)*timeout*ONE_SECOND)
            dataStatsMap.remove(key);
        }
      }
      // changing data is disallowed during traversing dataStats, thus take care that it was retrieved before remove!
      baseActivity.postDelayed(this, ONE_SECOND);
    }
  };

  public DataStats(BaseActivity baseActivity)
  {
    this.baseActivity = baseActivity;
    baseActivity.postDelayed(trimDataStats, ONE_SECOND);
  }

  /**
   * The timeout is set after the first pass is scheduled; each pass reads the field when it runs.
   */
  public DataStats(BaseActivity baseActivity, int timeout)
  {
    this(baseActivity);
    this.timeout = timeout;
  }

  public void resetDataStats()
  {
    // Removing the pending pass first keeps the cycle from being scheduled twice when it is posted
    // again below.
    baseActivity.removeCallbacks(trimDataStats);
    synchronized (dataStatsMap)
    {
      dataStatsMap.clear();
      dataStatsMap.resetSort();
    }
    baseActivity.postDelayed(trimDataStats, ONE_SECOND);
  }

  /**
   * Returns the live map, not a copy; code iterating it should lock on it as this class does.
   */
  public DataStatsMap getDataStatsRaw()
  {
    return dataStatsMap;
  }

  /**
   * Overloads without a value mark the record raw, while those with an int, float or text mark it
   * not raw. Visible defaults to true and warning to false.
   */
  public void addDataStat(String mainID, String subID)
  {
    addDataStat(mainID, subID, null, null, null, true, true, false);
  }

  public void addDataStat(String mainID, String subID, boolean visible)
  {
    addDataStat(mainID, subID, null, null, null, visible, true, false);
  }

  public void addDataStat(String mainID, String subID, boolean visible, boolean warning)
  {
    addDataStat(mainID, subID, null, null, null, visible, true, warning);
  }

  public void addDataStat(String mainID, String subID, int number)
  {
    addDataStat(mainID, subID, number, null, null, true, false, false);
  }

  public void addDataStat(String mainID, String subID, int number, boolean visible)
  {
    addDataStat(mainID, subID, number, null, null, visible, false, false);
  }

  public void addDataStat(String mainID, String subID, int number, boolean visible, boolean warning)
  {
    addDataStat(mainID, subID, number, null, null, visible, false, warning);
  }

  public void addDataStat(String mainID, String subID, float number)
  {
    addDataStat(mainID, subID, null, number, null, true, false, false);
  }

  public void addDataStat(String mainID, String subID, float number, boolean visible)
  {
    addDataStat(mainID, subID, null, number, null, visible, false, false);
  }

  public void addDataStat(String mainID, String subID, float number, boolean visible, boolean warning)
  {
    addDataStat(mainID, subID, null, number, null, visible, false, warning);
  }

  public void addDataStat(String mainID, String subID, String text)
  {
    addDataStat(mainID, subID, null, null, text, true, false, false);
  }

  public void addDataStat(String mainID, String subID, String text, boolean visible)
  {
    addDataStat(mainID, subID, null, null, text, visible, false, false);
  }

  public void addDataStat(String mainID, String subID, String text, boolean visible, boolean warning)
  {
    addDataStat(mainID, subID, null, null, text, visible, false, warning);
  }

  /**
   * Each call overwrites every value field, so storing text clears an earlier int or float under
   * the same key.
   */
  private void addDataStat(String mainID, String subID, Integer valueInt, Float valueFloat, String valueString, boolean visible, boolean raw, boolean warning)
  {
    long now = System.currentTimeMillis();
    String key = constructKey(mainID, subID);
    synchronized(dataStatsMap)
    {
      DataRecord dr = dataStatsMap.get(key);
      if (dr == null)
      {
        dr = new DataRecord();
        dr.mainID = mainID;
        dr.subID = subID;
        dr.startTimestamp = now;
        dataStatsMap.put(key, dr);
        // A new key invalidates the cached sorted key list.
        dataStatsMap.resetSort();
      }
      dr.lastTimestamp = now;
      // counter counts updates since creation; startTimestamp is set only when the record is
      // created.
      dr.counter++;
      dr.visible = visible;
      dr.rawData = raw;
      dr.valueInt = valueInt;
      dr.valueFloat = valueFloat;
      dr.valueString = valueString;
      dr.warning = warning;
    }
  }

  public boolean isDataStatAvailable(String mainID)
  {
    return isDataStatAvailable(mainID, null);
  }

  /**
   * A null subID builds the key from mainID alone; through the partial match in findDataRecord,
   * this also finds records that have a sub identifier.
   */
  public boolean isDataStatAvailable(String mainID, String subID)
  {
    DataRecord dr = findDataRecord(constructKey(mainID, subID));
    return (dr != null);
  }

  public boolean getDataStatsWarning()
  {
    synchronized(dataStatsMap)
    {
      for (String key:dataStatsMap.keySet())
      {
        DataRecord dr = dataStatsMap.get(key);
        // Only visible records count here, while getDataStatWarning reports one record whatever
        // its visibility.
        if (dr.visible && dr.warning)
          return true;
      }
    }

    return false;
  }

  public boolean getDataStatWarning(String mainID)
  {
    return getDataStatWarning(mainID, null);
  }

  public boolean getDataStatWarning(String mainID, String subID)
  {
    DataRecord dr = findDataRecord(constructKey(mainID, subID));
    return (dr != null) ? dr.warning : false;
  }

  public Integer getDataStatInt(String mainID)
  {
    return getDataStatInt(mainID, null);
  }

  public Integer getDataStatInt(String mainID, String subID)
  {
    DataRecord dr = findDataRecord(constructKey(mainID, subID));
    return (dr != null) ? dr.valueInt : null;
  }

  public Float getDataStatFloat(String mainID)
  {
    return getDataStatFloat(mainID, null);
  }

  public Float getDataStatFloat(String mainID, String subID)
  {
    DataRecord dr = findDataRecord(constructKey(mainID, subID));
    return (dr != null) ? dr.valueFloat : null;
  }

  public String getDataStatString(String mainID)
  {
    return getDataStatString(mainID, null);
  }

  public String getDataStatString(String mainID, String subID)
  {
    DataRecord dr = findDataRecord(constructKey(mainID, subID));
    return (dr != null) ? dr.valueString : null;
  }

  private String constructKey(String mainID, String subID)
  {
    // Example: mainID " GPS " with subID "fix" gives "GPS fix", and "GPS" with a null subID gives
    // "GPS" once the trailing space is trimmed.
    String mID = (mainID == null ? "" : mainID.trim());
    String sID = (subID == null ? "" : subID.trim());
    return (mID + " " + sID).trim();
  }

  private DataRecord findDataRecord(String key)
  {
    synchronized(dataStatsMap)
    {
      DataRecord dr = dataStatsMap.get(key);
      if (dr == null)
      {
        // Without an exact match, the first key containing the requested key is used; HashMap
        // order is unspecified, so with several matches the choice is not fixed.
        for (String actKey:dataStatsMap.keySet())
        {
          if (actKey.contains(key))
          {
            dr = dataStatsMap.get(actKey);
            break;
          }
        }
      }
      return dr;
    }
  }

  public class DataStatsMap extends HashMap<String, DataRecord>
  {
    private static final long serialVersionUID = 603922114022717712L;

    private ArrayList<String> dataKeys = null;

    /**
     * Built on first use, sorted case-insensitively, and reused until resetSort.
     */
    public ArrayList<String> getSortedKeys()
    {
      if (dataKeys == null)
      {
        dataKeys = new ArrayList<String>(keySet());
        Collections.sort(dataKeys, String.CASE_INSENSITIVE_ORDER);
      }
      return dataKeys;
    }

    public void resetSort()
    {
      dataKeys = null;
    }
  }

  public class DataRecord
  {
    String mainID = null;
    String subID = null;
    long startTimestamp = 0;
    long lastTimestamp = 0;
    long counter = 0;
    boolean visible = false;
    boolean rawData = true;
    Integer valueInt = null;
    Float valueFloat = null;
    String valueString = null;
    boolean warning = false;
  }
}
