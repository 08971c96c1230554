/*
 * Sums TrafficCounts per day of the year in a TreeMap, adding together all traces that fall on the
 * same day. takeSnapshot first prunes days outside a window around the current date and then
 * deep-copies the remaining entries, so dailyRecords can keep changing. flushSnapshot later hands
 * that copy to DataHelper for saving and drops it. addTrace and removeOldRecords share one
 * Calendar instance.
 */
package com.tm.loctraffic;

import com.tm.tracing.TrafficCounts;
import com.lanberio.util.DataHelper;
import com.lanberio.util.DateRangeUtil;
import com.lanberio.util.IClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class DailyTraceStore
{
	/**
	 * Keyed by day of the year only (1 to 366), so the same day number in different years shares
	 * one entry.
	 */
	TreeMap<Integer, TrafficCounts> dailyRecords = new TreeMap<Integer, TrafficCounts>();
	private TreeMap<Integer, TrafficCounts> snapshot = null;
	private final Calendar calendar = new GregorianCalendar();
	
	
	public void addTrace(long timestamp, TrafficCounts values)
	{
		calendar.setTimeInMillis(timestamp);
		// The day is taken in the Calendar's default time zone.
		Integer dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		TrafficCounts existingValue = dailyRecords.get(dayOfYear);
				
		if (existingValue == null)
		{
			// A new entry starts from a fresh TrafficCounts and adds the values into it, so the
			// caller's object is not stored.
			TrafficCounts value = new TrafficCounts();
			value.add(values);
			dailyRecords.put(dayOfYear, value);
		}
		else
		{
			existingValue.add(values);			
		}			
	}
	
	
	public void clearRecords()
	{
		dailyRecords.clear();
	}
	
	
	/**
	 * Keeps days from 60 back to 30 ahead of now (-60, then +90). Example: on day 100 the limits
	 * are 40 and 130, and keys below 40 or from 130 up are removed. On day 20 the limits wrap to
	 * about 325 and 50, so the else branch removes keys from 50 to 324.
	 */
	public void removeOldRecords(IClock clock)
	{
		calendar.setTimeInMillis(clock.currentTimeMillis());
		calendar.add(Calendar.DAY_OF_YEAR, -60);
		int historyLimit = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		int futureLimit = calendar.get(Calendar.DAY_OF_YEAR);
		
		// Keys are collected first, because removing entries while iterating a view of the map
		// would throw ConcurrentModificationException.
		Set<Integer> oldKeys = new HashSet<Integer>();
		
		if (historyLimit > 0 && futureLimit > historyLimit)
		{
			oldKeys.addAll(dailyRecords.headMap(historyLimit).keySet());
			oldKeys.addAll(dailyRecords.tailMap(futureLimit).keySet());
		}
		else
		{
			oldKeys.addAll(dailyRecords.subMap(futureLimit, historyLimit).keySet());
		}
		
		for (Integer key : oldKeys)
		{
			dailyRecords.remove(key);
		}
	}
	
	
	/**
	 * Saves only when a snapshot exists, then always clears it, so each snapshot is saved at most
	 * once.
	 */
	public void flushSnapshot(final DataHelper dataHelper, final LocationTrafficMediator.Place place)
	{
		if (snapshot != null)
		{
			dataHelper.savePlaceTraffic(snapshot, place);
		}			
		snapshot = null;
	}
	
	
	/**
	 * Always returns true.
	 */
	public boolean takeSnapshot(IClock clock)
	{			
		removeOldRecords(clock);
		snapshot = new TreeMap<Integer, TrafficCounts>();		
		for (Integer key : dailyRecords.keySet())
		{
			TrafficCounts value = new TrafficCounts();
			value.copyFrom(dailyRecords.get(key));
			snapshot.put(key, value);
		}		
		
		return true;
	}
	
	
	public void clearSnapshot()
	{
		snapshot = null;
	}
	
	
	/**
	 * The returned map is keyed by Long, built by DateRangeUtil from the day-of-year entries.
	 */
	public TreeMap<Long,TrafficCounts> getRecords(long startTime, long endTime)
	{
		return DateRangeUtil.getEntriesInRange(dailyRecords, startTime, endTime);
	}
}
