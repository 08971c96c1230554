package com.lanberio.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Range lookups on maps keyed by day of year (1 to 366), as the daily traffic stores keep them.
 */
public final class DateRangeUtil
{
	/**
	 * Returns the keys of the map for the days from the day of startTime up to the day of endTime,
	 * both included, in day order.
	 *
	 * @param map      values keyed by day of year
	 * @param calendar calendar used to step through the days; it is moved
	 */
	public static Set<Integer> getKeysInRange(TreeMap<Integer, ?> map, long startTime, long endTime,
			Calendar calendar)
	{
		Set<Integer> keys = new LinkedHashSet<Integer>();

		for (long day = DateUtil.startOfDay(startTime); day <= endTime; day = nextDay(calendar, day))
		{
			calendar.setTimeInMillis(day);
			Integer key = calendar.get(Calendar.DAY_OF_YEAR);

			if (map.containsKey(key))
			{
				keys.add(key);
			}
		}

		return keys;
	}

	/**
	 * Returns the values of the map for the days from the day of startTime up to the day of endTime,
	 * both included, keyed by the start of their day in milliseconds. Days without a value are left
	 * out.
	 */
	public static <T> TreeMap<Long, T> getEntriesInRange(TreeMap<Integer, T> map, long startTime, long endTime)
	{
		TreeMap<Long, T> entries = new TreeMap<Long, T>();
		Calendar calendar = new GregorianCalendar();

		for (long day = DateUtil.startOfDay(startTime); day <= endTime; day = nextDay(calendar, day))
		{
			calendar.setTimeInMillis(day);
			T value = map.get(calendar.get(Calendar.DAY_OF_YEAR));

			if (value != null)
			{
				entries.put(day, value);
			}
		}

		return entries;
	}

	/**
	 * Steps by calendar day, so days of 23 or 25 hours keep their start at midnight.
	 */
	private static long nextDay(Calendar calendar, long day)
	{
		calendar.setTimeInMillis(day);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		return calendar.getTimeInMillis();
	}
}
