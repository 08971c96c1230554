/*
 * Keeps per-day byte totals for mobile and other networks, keyed by day of year, filled from
 * TrafficTraceManager for today and yesterday and pruned to a window around today. Queries sum or
 * list the days in a time range, and a deprecated method builds 31-day chart series. Saving uses
 * two steps: isReady refreshes the data and deep-copies it into origDailyTraffic, then serialize
 * writes that copy and clears it, while cancel discards it.
 */
package com.tm.tracing;

import com.lanberio.util.DataHelper;
import com.lanberio.util.DateRangeUtil;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IClock;
import com.lanberio.util.IDBSerialization;
import com.lanberio.util.Logger;
import com.lanberio.util.SystemClockWrapper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;

public class TotalTraffic implements IDBSerialization {

	/**
	 * A single static clock, shared by every instance, supplies the time for the today and
	 * yesterday reads and for pruning.
	 */
	private static IClock clock = new SystemClockWrapper();

	public static int defaultPeriod = 9;

	/**
	 * Keys are Calendar.DAY_OF_YEAR values from 1 to 366 without a year, so the same day in
	 * different years shares one key.
	 */
	TreeMap<Integer, TrafficCounts> dailyTraffic = new TreeMap<Integer, TrafficCounts>();
	private TreeMap<Integer, TrafficCounts> origDailyTraffic = null;
	private final Calendar cal = new GregorianCalendar();

	private final TrafficTraceManager traceManager;

	public TotalTraffic(TrafficTraceManager traceManager) {
		this.traceManager = traceManager;
	}

	public void updateDailyTraffic() {

		// Both today and yesterday are rewritten from the manager on every call.
		cal.setTimeInMillis(clock.currentTimeMillis());
		TrafficCounts usage = traceManager
				.getUsageFor(cal);
		putDailyTraffic(cal.get(Calendar.DAY_OF_YEAR), usage.mobileRx,
				usage.mobileTx, usage.otherRx, usage.otherTx);
		// The calendar must be reset here because the pruning in putDailyTraffic moved the shared
		// calendar.
		cal.setTimeInMillis(clock.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		usage = traceManager.getUsageFor(cal);
		putDailyTraffic(cal.get(Calendar.DAY_OF_YEAR), usage.mobileRx,
				usage.mobileTx, usage.otherRx, usage.otherTx);
	}

	/**
	 * Sums every stored day whose key falls in the range; a null key set or no matching day gives
	 * all-zero counts.
	 */
	public TrafficCounts getTrafficBetween(long startTime, long endTime) {
		TrafficCounts result = new TrafficCounts();
		Set<Integer> keys = DateRangeUtil.getKeysInRange(dailyTraffic,
				startTime, endTime, cal);
		if (keys != null) {
			for (Integer key : keys) {
				result.add(dailyTraffic.get(key));
			}
		}
		return result;
	}

	@Deprecated
	public Hashtable<String, Hashtable<String, Object>> getChartData(int j) {
		long startTime = 0;
		int radius = 0;
		// Only defaultPeriod (9) produces data: 31 days starting at midnight 30 days ago. Any
		// other value leaves radius at 0 and returns empty arrays.
		if (j == defaultPeriod) {
			startTime = System.currentTimeMillis()
					- (30L * DateUtil.MILLIS_PER_DAY);
			radius = 31;
		}
		startTime = DateUtil.startOfDay(startTime);

		long[][] mobileArray = new long[radius][2];
		long[][] wiFiArray = new long[radius][2];

		cal.setTimeInMillis(startTime);

		for (int i = 0; i < radius; i++) {
			TrafficCounts trafficCounts = dailyTraffic
					.get(cal.get(Calendar.DAY_OF_YEAR));
			// Each row is the start-of-day time in milliseconds followed by received plus sent
			// bytes, with 0 for days not stored.
			mobileArray[i][0] = cal.getTimeInMillis();
			wiFiArray[i][0] = cal.getTimeInMillis();
			if (trafficCounts != null) {
				mobileArray[i][1] = trafficCounts.mobileRx
						+ trafficCounts.mobileTx;
				wiFiArray[i][1] = trafficCounts.otherRx
						+ trafficCounts.otherTx;
			} else {
				mobileArray[i][1] = 0;
				wiFiArray[i][1] = 0;
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		Hashtable<String, Hashtable<String, Object>> rawTrafficChartData = new Hashtable<String, Hashtable<String, Object>>();
		Hashtable<String, Object> mobileTable = new Hashtable<String, Object>();
		Hashtable<String, Object> wiFiTable = new Hashtable<String, Object>();
		mobileTable.put("values", mobileArray);
		wiFiTable.put("values", wiFiArray);
		rawTrafficChartData.put("Series_0", mobileTable);
		rawTrafficChartData.put("Series_1", wiFiTable);
		return rawTrafficChartData;
	}

	public TreeMap<Long, TrafficCounts> getDailyTrafficBetween(long startTime,
			long endTime) {
		return DateRangeUtil.getEntriesInRange(dailyTraffic, startTime,
				endTime);
	}

	private void putDailyTraffic(Integer day, long mobileRx, long mobileTx,
			long wiFiRx, long wiFiTx) {
		TrafficCounts tc = new TrafficCounts();
		tc.mobileRx = mobileRx;
		tc.mobileTx = mobileTx;
		tc.otherRx = wiFiRx;
		tc.otherTx = wiFiTx;
		dailyTraffic.put(day, tc);
		pruneOldEntries();
	}

	public void clearHistory() {
		dailyTraffic.clear();
	}

	// Drops day entries outside the window of 60 days back to 30 days ahead
	protected void pruneOldEntries() {
		// On day 100, oldDay is 40 and futureDay is 130, so keys below 40 and from 130 up are
		// removed. Near the start of a year the window wraps: on day 20, after a 365-day year,
		// oldDay is 325 and futureDay is 50, so keys 50 to 324 are removed.
		cal.setTimeInMillis(clock.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -60);
		int oldDay = cal.get(Calendar.DAY_OF_YEAR);
		cal.add(Calendar.DAY_OF_YEAR, 90);
		int futureDay = cal.get(Calendar.DAY_OF_YEAR);
		Set<Integer> removeKeys = new HashSet<Integer>();
		if (oldDay > 0 && futureDay > oldDay) {
			removeKeys.addAll(dailyTraffic.headMap(oldDay).keySet());
			removeKeys.addAll(dailyTraffic.tailMap(futureDay).keySet());
		} else {
			removeKeys.addAll(dailyTraffic.subMap(futureDay, oldDay).keySet());
		}
		for (Integer key : removeKeys) {
			dailyTraffic.remove(key);
		}
	}

	@Override
	public void serialize(DataHelper dBHelper) {
		try {
			// Nothing is written unless isReady ran after the last serialize or cancel, and the
			// snapshot is cleared only after a save that does not throw.
			if (origDailyTraffic != null) {
				dBHelper.saveTotalTraffic(origDailyTraffic);
			}
			origDailyTraffic = null;
		} catch (Exception e) {
			Logger.logException("RO.TotalTraffic",e,"store to database: TotalTraffic.serialize");
		}
	}

	@Override
	public boolean isReady() {
		updateDailyTraffic();
		origDailyTraffic = new TreeMap<Integer, TrafficCounts>();
		for (Integer key : dailyTraffic.keySet()) {
			// Each entry is copied field by field, so later changes to dailyTraffic do not alter
			// what serialize writes.
			TrafficCounts tc = new TrafficCounts();
			tc.copyFrom(dailyTraffic.get(key));
			origDailyTraffic.put(key, tc);
		}
		return true;
	}

	@Override
	public void cancel() {
		origDailyTraffic = null;
	}

	public void restoreFromDatabase(DataHelper dataHelper) {
		try {
			// Loads into the existing map; a failure is only logged.
			dataHelper.loadTotalTraffic(dailyTraffic);
		} catch (Exception e) {
			Logger.logException("RO.TotalTraffic",e,"restore from database: TotalTraffic.deserialize");
		}
	}
}
