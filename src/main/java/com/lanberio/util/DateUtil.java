package com.lanberio.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class DateUtil {
	public static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

	public static long startOfMonth(IClock clock, int dayStart)
	{
		Calendar start = Calendar.getInstance();

		start.setTimeInMillis(clock.currentTimeMillis());

		if (start.get(Calendar.DAY_OF_MONTH) >= dayStart)
		{
			start.set(Calendar.DAY_OF_MONTH, dayStart);
		}
		else
		{
			start.add(Calendar.MONTH, -1);
			start.set(Calendar.DAY_OF_MONTH, Math.min(dayStart, start.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}

		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		return start.getTimeInMillis();
	}

	public static long startOfDaysAgo(IClock clock, int daysAgo)
	{
		Calendar start = Calendar.getInstance();

		start.setTimeInMillis(clock.currentTimeMillis());

		// go back daysAgo days and normalize to midnight
		start.add(Calendar.DAY_OF_YEAR, daysAgo * (-1));
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		return start.getTimeInMillis();
	}

	public static Set<Integer> keysInRange(IClock clock, TreeMap<Integer, ?> map,
			int numDays) {
		Set<Integer> keys;
		int[] range = dayRange(clock.currentTimeMillis(), numDays);
		Integer startDay = range[0];
		Integer endDay = range[1];

		if (startDay <= endDay)
		{
			keys = map.subMap(startDay, endDay).keySet();
		}
		else
		{
			keys = new HashSet<Integer>();

			// numDays goes beyond the calendar year.
			// Get all less than endDay and all >= startDay

			// The .headMap(),.tailMap() have an
			// exclusive "to" and inclusive "from" value.
			keys.addAll(map.headMap(endDay).keySet());
			keys.addAll(map.tailMap(startDay).keySet());
		}
		return keys;
	}

	public static int[] dayRange(int numDays)
	{
		return dayRange(System.currentTimeMillis(), numDays);
	}

	private static int[] dayRange(long nowMillis, int numDays)
	{

		// Returns a 2 element integer array containing
		// the beginning day (in the calendar year) to the current.
		// The "startDay" (in range[0]) will go for numDay days in
		// the past from the current day.

		// Normalize to today
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(nowMillis);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		int endDay = now.get(Calendar.DAY_OF_YEAR);

		now.add(Calendar.DAY_OF_YEAR, (numDays * -1));

		int startDay = now.get(Calendar.DAY_OF_YEAR);

		return new int[]
		{ startDay, endDay };
	}

	public static long startOfDay(long epochTime)
	{
		int tzOffset = (TimeZone.getDefault()).getOffset(epochTime);
		long time = (epochTime + tzOffset);
		long day = time - (time % MILLIS_PER_DAY);

		return (day - tzOffset);
	}

	public static long endOfDay(long epochTime)
	{
		return (startOfDay(epochTime) + MILLIS_PER_DAY) - 1;
	}

	public static String formatDate(Date date)
	{
		if (date == null)
		{
			return "null";
		}

		return formatTimestamp(date.getTime());
	}

	public static String formatTimestamp(long timestamp)
	{
		int tzOffset = (TimeZone.getDefault()).getOffset(timestamp);

		StringBuilder sb = new StringBuilder();
		sb.append(Long.toHexString(timestamp));
		sb.append("#");
		sb.append(Integer.toHexString(tzOffset));

		return sb.toString();
	}
}
