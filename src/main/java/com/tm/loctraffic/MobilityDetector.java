package com.tm.loctraffic;

import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;
import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * detect mobility of coincident locations during time intervals
 */
public class MobilityDetector {

	/**
	 * Each detect call analyses one probe map. Anything found is sent under sourceId in a single
	 * message.
	 */
	private final String tag = "RO.Mob.Detector";
	private String sourceId;

	public MobilityDetector(String sourceId) {
		this.sourceId = sourceId;
	}

	/*
	 * Detector methods
	 */

	/**
	 * find mobility intervals and send them to the backend
	 * 
	 * @param timestampsCidList
	 */
	public void detect(final TreeMap<Long, Integer> timestampsCidList) {

		// A null map sends nothing. Any exception from the pipeline goes to CoreMediator and is
		// logged, so it does not reach the caller.
		if (timestampsCidList != null) {

			try {

				// A window must hold at least N distinct cell ids to yield an interval. 30 min is
				// 1,800,000 ms, the widest span a window may cover.
				int N = 5;
				int max_duration = 30 * 60 * 1000; // 30min *60sec *1000

				// find time intervals with duration < T(max ms duration)
				// and neighbourhood of at least N distinct Cells
				TreeMap<Long, Long> timeIntervals = findIntervals(timestampsCidList, max_duration, N);

				// merge intervals
				TreeMap<Integer, Interval> intervals = mergeIntervals(timeIntervals);
				// populate intervals with probe values
				populateIntervals(intervals, timestampsCidList);
				// apply FOT test
				applyFotTest(intervals);
				// apply FOD test
				applyFodTest(intervals);

				// select intervals that fulfill conditions and send them to
				// the backend
				StringBuilder sb = new StringBuilder();
				// Each interval becomes "start,end,percent|", with the probability scaled to a
				// whole percent: 0.734 gives 73. Keys may have gaps after the FOT test, so only
				// keySet is walked.
				for (int index : intervals.keySet()) {

					long prob = Math.round(intervals.get(index).getMobilityProbability() * 100);

					String con = DateUtil.formatTimestamp(intervals.get(index).getStart()) + "," + DateUtil.formatTimestamp(intervals.get(index).getEnd()) + ","
							+ String.valueOf(prob) + "|";
					sb.append(con);
				}
				// Nothing is sent when every interval was dropped. Otherwise the payload is
				// mobC{...} holding all entries, and the last one also ends in |.
				if (sb != null && sb.length() > 0) {

					String cmd = "mobC" + "{" + sb.toString() + "}";
					// send to backend
					if (cmd != null) {
						CoreMediator.getInstance().sendData(sourceId, cmd);
					}
				}

			} catch (Exception ex) {

				CoreMediator.countException(ex);
				Logger.verbose(tag, "EXCEPTION occurs.");

			}

		}
	}

	/**
	 * Function that implements the Iterative algorithm
	 * 
	 * @param probes
	 * @param max_duration
	 * @param N
	 */
	private TreeMap<Long, Long> findIntervals(final TreeMap<Long, Integer> probes, final int max_duration, final int N) {

		// Slides a window over the probes in time order. Each result maps an interval start to its
		// end, and both are probe timestamps.
		TreeMap<Long, Long> result = new TreeMap<Long, Long>();
		TreeMap<Long, Integer> loc_Cid_Map = new TreeMap<Long, Integer>();
		// Grows incrementally while the window only gains probes. It is rebuilt from the map after
		// removals, because a HashSet cannot tell whether a dropped cell id still occurs elsewhere
		// in the window.
		HashSet<Integer> loc_Cid_Set = new HashSet<Integer>(N);

		for (long tstamp : probes.keySet()) {

			Logger.verbose(tag, "TimeStamp to add: " + TimeFormat.format(tstamp) + " Cell ID: "	+ probes.get(tstamp));
			loc_Cid_Map.put(tstamp, probes.get(tstamp));
			loc_Cid_Set.add(probes.get(tstamp));

			boolean maxDurationReached = false;
			// The flag is taken before trimming, so the set is rebuilt only when some probe really
			// left the window.
			if ((tstamp - loc_Cid_Map.firstKey()) > max_duration) {
				maxDurationReached = true;
			}
			// Keeps the window span at most max_duration. The newest probe is never removed, since
			// its own span is zero.
			while ((tstamp - loc_Cid_Map.firstKey()) > max_duration) {
				long key = loc_Cid_Map.firstKey();
				Logger.verbose(tag, "TimeStamp to remove: " + TimeFormat.format(key));
				loc_Cid_Map.remove(key);
			}

			if (maxDurationReached) {
				loc_Cid_Set = uniqueCellIds(loc_Cid_Map);
				Logger.verbose(tag, "The max. duration was reached!");
			}

			int numUniqueCellIds = loc_Cid_Set.size();

			if (numUniqueCellIds >= N) {

				long lastElement;

				Logger.verbose(tag, ".");
				Logger.verbose(tag, "There are " + N + " unique cells in the hashset!");

				// Drops the oldest probes until fewer than N distinct cells remain. One removal
				// lowers the count by at most one, so the loop stops at N-1 cells and the window
				// is never empty when lastKey is read.
				do {

					lastElement = loc_Cid_Map.firstKey();
					loc_Cid_Map.remove(lastElement);
					loc_Cid_Set = uniqueCellIds(loc_Cid_Map);
				} while (loc_Cid_Set.size() >= N);
				// The interval runs from the last dropped probe to the newest one, the tightest
				// span with this end that still holds N distinct cells. The remaining window keeps
				// N-1 cells, so one more new cell triggers another interval.
				result.put(lastElement, loc_Cid_Map.lastKey());
				Logger.verbose(tag, "==========");
				Logger.verbose(tag,	"Result after iterative algorithm interval: " + "[ " + TimeFormat.format(lastElement) + " , " + TimeFormat.format(loc_Cid_Map.lastKey()) + " ]");
				Logger.verbose(tag, "==========");

			}
		}

		return result;
	}

	/**
	 * Calculate number of unique cell ids in a given time interval
	 * 
	 * @param currentList
	 * @return
	 */
	private HashSet<Integer> uniqueCellIds(TreeMap<Long, Integer> currentList) {

		HashSet<Integer> uniqueCellIds = new HashSet<Integer>();
		for (long loc : currentList.keySet()) {
			uniqueCellIds.add(currentList.get(loc));
		}
		return uniqueCellIds;
	}

	/**
	 * if two time intervals intersect, they are merged together using the
	 * specific offsets from the first interval that's index is 0.
	 * 
	 * If you have 3 intervals interval-0, interval-1, interval-2 and interval-1
	 * and interval-2 intersect the same interval-0 are merged to single
	 * interval-0 using the min offset / max offset
	 * 
	 * @param timeIntervals
	 */
	private TreeMap<Integer, Interval> mergeIntervals(final TreeMap<Long, Long> timeIntervals) {

		// New keys are mergedIntervals.size(), so they run 0..n-1 without gaps until the FOT test
		// removes some.
		TreeMap<Integer, Interval> mergedIntervals = new TreeMap<Integer, Interval>();

		// For every item of the time intervals X
		for (long A : timeIntervals.keySet()) {
			// Raw intervals arrive in ascending start order, because the TreeMap is keyed by
			// start.
			long B = timeIntervals.get(A);
			int index = -1;
			Interval timeInterval = null;
			// For every item of the map of merged intervals
			for (int y : mergedIntervals.keySet()) {

				timeInterval = mergedIntervals.get(y);
				if (A < timeInterval.getStart() && timeInterval.getEnd() < B) {

					// X contains Y
					index = y;
					timeInterval.setStart(A);
					timeInterval.setEnd(B);
					break;

				} else if (timeInterval.getStart() < A && A <= timeInterval.getEnd() && timeInterval.getEnd() < B) {

					// X and Y intersect
					index = y;
					timeInterval.setEnd(B);
					break;

				} else if (A < timeInterval.getStart() && timeInterval.getStart() <= B && B < timeInterval.getEnd()) {

					// X and Y intersect
					index = y;
					timeInterval.setStart(A);
					break;

				} else if (timeInterval.getStart() <= A && B <= timeInterval.getEnd()) {

					// Y contains X
					index = y;
					break;

				}
			}

			if (index >= 0) {

				if (timeInterval != null) {

					// mergedCount is the number of raw intervals folded in, starting at 1. The FOT
					// threshold rises with it.
					timeInterval.setMergedCount(timeInterval.getMergedCount() + 1);
					mergedIntervals.put(index, timeInterval);
					Logger.verbose(tag, "Merged Interval: " + "[" + TimeFormat.format(timeInterval.getStart()) + " , " + TimeFormat.format(timeInterval.getEnd()) + " ]");

				}

			} else if (index == -1) {

				// X and Y no relation!
				mergedIntervals.put(mergedIntervals.size(), new Interval(A, B, 1));
				Logger.verbose(tag, "Add new Interval: " + "[" + TimeFormat.format(A) + " , " + TimeFormat.format(B) + " ]");

			}
		}

		// Print intervals:
		for (int i : mergedIntervals.keySet()) {

			Logger.verbose(tag, "==========");
			Logger.verbose(tag,	"Result after merging algorithm interval " + i + ": " + "[ " 
			+ TimeFormat.format(mergedIntervals.get(i).getStart()) + " , " 
			+ TimeFormat.format(mergedIntervals.get(i).getEnd()) + " ]");
			Logger.verbose(tag, "==========");
		}

		return mergedIntervals;
	}

	/**
	 * Load the cells of every interval and print its first/last seen cells.
	 * 
	 * @param intervals
	 * @param probes
	 */
	private void populateIntervals(TreeMap<Integer, Interval> intervals, TreeMap<Long, Integer> probes) {

		Interval interval;
		long upperBound;
		// For every merged interval that fulfills the conditions so far
		for (int index : intervals.keySet()) {

			interval = intervals.get(index);
			upperBound = interval.getEnd();
			// subMap excludes its upper key, so the probe at the end timestamp is passed
			// separately. Both bounds come from probe timestamps, so probes.get(upperBound) finds
			// an entry.
			interval.loadCells(probes.subMap(interval.getStart(), upperBound), probes.get(upperBound));

			// Print all Cells
			Logger.verbose(tag, "MAP:");
			for (long loc : interval.getCellTimestamps().keySet()) {
				
				Logger.verbose(tag,	"Timestamp: " + TimeFormat.format(loc) + " Cell ID: " + interval.getCellTimestamps().get(loc));
		
			}

			intervals.put(index, interval);
			Logger.verbose(tag, ".");
			Logger.verbose(tag,	"Index: " + index + " LowerBound: " 
								+ TimeFormat.format(intervals.get(index).getStart()) 
								+ " UpperBound: " + TimeFormat.format(intervals.get(index).getEnd()) 
								+ " NumberOfUniqueCellIDs: " + intervals.get(index).getUniqueCellCount() 
								+ " NumberOfMergedIntervals: " + intervals.get(index).getMergedCount());

			// Print First Seen Cells
			Logger.verbose(tag, "FirstSeenCells:");
			for (int cid : intervals.get(index).getFirstSeen().keySet()) {
				
				Logger.verbose(tag, "Cell ID: " + cid + " Timestamp: " + TimeFormat.format(intervals.get(index).getFirstSeen().get(cid)));
			}

			// Print Last Seen Cells
			Logger.verbose(tag, "LastSeenCells:");
			for (int cid : intervals.get(index).getLastSeen().keySet()) {
				Logger.verbose(tag, "Cell ID: " + cid + " Timestamp: " + TimeFormat.format(intervals.get(index).getLastSeen().get(cid)));
			}
		}
	}

	/**
	 * Apply FOT test and calculate merged count / min distinct cids
	 * 
	 * @param intervals
	 */
	private void applyFotTest(TreeMap<Integer, Interval> intervals) {

		if (intervals != null) {

			int mergedCount, distinctCids;
			double X_A, X_B, Y_A, Y_B;
			int x_i;
			long y_i, threshold;
			List<Integer> toRemoveIntervals = new ArrayList<Integer>();

			// Threshold line through (2 merged, 6 cells) and (9 merged, 10 cells). 1 merged gives
			// round(5.43) = 5, 2 gives 6, and 5 gives round(7.71) = 8. Past 9 the line keeps
			// rising.
			X_A = 2.0;
			X_B = 9.0;
			Y_A = 6.0;
			Y_B = 10.0;
			Logger.verbose(tag, "===================");
			Logger.verbose(tag, "FOT-Test:");
			for (int index : intervals.keySet()) {

				mergedCount = intervals.get(index).getMergedCount();
				x_i = mergedCount;
				y_i = Math.round((Y_B - Y_A) / (X_B - X_A) * (x_i - X_A) + Y_A);
				threshold = y_i;
				distinctCids = intervals.get(index).getUniqueCellCount();

				Logger.verbose(tag, ".");
				Logger.verbose(tag,	"Number of merged intervals: " + mergedCount + " Number of unique Cell IDs: " + distinctCids + " Threshold: " + threshold);

				if (distinctCids < threshold) {
					
					// Add intervals with probably false results to a list.
					Logger.verbose(tag, "Remove this interval.");
					// Removal waits until after the loop, because removing during keySet iteration
					// would throw ConcurrentModificationException.
					toRemoveIntervals.add(index);  
				
				}
			}

			for (int key : toRemoveIntervals) {

				if (intervals.containsKey(key)) {
					intervals.remove(key);
				}

			}

			Logger.verbose(tag, "===================");
			Logger.verbose(tag, "Results after the FOT-Test:");

			// Print intervals
			for (int index : intervals.keySet()) {
				
				Logger.verbose(tag, ".");
				Logger.verbose(tag,	"Index: " + index + " LowerBound: " 
									+ TimeFormat.format(intervals.get(index).getStart()) 
									+ " UpperBound: " + TimeFormat.format(intervals.get(index).getEnd()) 
									+ " NumberOfUniqueCellIDs: " + intervals.get(index).getUniqueCellCount() 
									+ " NumberOfMergedIntervals: " + intervals.get(index).getMergedCount());
		
			}

		}
	}

	/**
	 * Apply FOD test, calculate probability, first/last seen median.
	 * 
	 * @param intervals
	 */
	private void applyFodTest(TreeMap<Integer, Interval> intervals) {

		if (intervals != null) {

			// Calculate for each remained mi the median of the duration of the
			// first seen and last seen of each Cell ID
			Logger.verbose(tag, "===================");
			Logger.verbose(tag, "FOD-Test:");

			// The first call computes and caches the medians, durations and probability. detect
			// later reads the cached value.
			for (int index : intervals.keySet()) {

				// p probability value.
				double p = intervals.get(index).getMobilityProbability();

			}

			Logger.verbose(tag, "===================");
			Logger.verbose(tag, "Results after the FOD-Test:");
			for (int index : intervals.keySet()) {
				Logger.verbose(tag, ".");
				Logger.verbose(tag, "Index: " + index 
									+ " LowerBound: " + TimeFormat.format(intervals.get(index).getStart()) 
									+ " UpperBound: " + TimeFormat.format(intervals.get(index).getEnd()) 
									+ " Mobility probability: " + intervals.get(index).getMobilityProbability());
			}

		}
	}

	/*
	 * Interval class
	 */
	/**
	 * Interval data holder
	 */
	private class Interval {

		/**
		 * Start and end are probe timestamps in ms. Derived values are computed lazily and cached,
		 * so they reflect the cells and bounds at first use.
		 */
		private long start, end;
		private int mergedCount;
		private TreeMap<Long, Integer> cellTimestamps = null;
		private Integer uniqueCells = null;
		private HashMap<Integer, Long> firstSeen = null;
		private HashMap<Integer, Long> lastSeen = null;
		private Double firstSeenMedian = null;
		private Double lastSeenMedian = null;
		private ArrayList<Long> firstSeenDurations = null;
		private ArrayList<Long> lastSeenDurations = null;
		private Double probability = null;

		public Interval(long start, long end, int mergeCount) {
			this.start = start;
			this.end = end;
			this.mergedCount = mergeCount;
		}

		public long getStart() {
			return start;
		}

		public void setStart(long start) {
			this.start = start;
		}

		public long getEnd() {
			return end;
		}

		public void setEnd(long end) {
			this.end = end;
		}

		public long length() {
			return this.end - this.start;
		}

		public int getMergedCount() {
			return mergedCount;
		}

		public void setMergedCount(int mergedCount) {
			this.mergedCount = mergedCount;
		}

		public TreeMap<Long, Integer> getCellTimestamps() {
			return this.cellTimestamps;
		}

		/**
		 * Loads only once; a later call returns false and keeps the first cells. The end probe is
		 * added explicitly because the given map excludes it.
		 */
		public boolean loadCells(SortedMap<Long, Integer> cells, Integer lastCell) {
			boolean result = false;
			if (cells != null && this.cellTimestamps == null) {
				this.cellTimestamps = new TreeMap<Long, Integer>();
				for (long tstamp : cells.keySet()) {
					this.cellTimestamps.put(tstamp, cells.get(tstamp));
				}
				this.cellTimestamps.put(this.end, lastCell);
				result = true;
			}
			return result;
		}

		public HashMap<Integer, Long> getFirstSeen() {
			// cellTimestamps iterates in ascending time, so the first put per cell is its earliest
			// timestamp.
			if (firstSeen == null && cellTimestamps != null) {
				firstSeen = new HashMap<Integer, Long>();
				for (long tstamp : cellTimestamps.keySet()) {
					if (!firstSeen.containsKey(cellTimestamps.get(tstamp))) {
						firstSeen.put(cellTimestamps.get(tstamp), tstamp);
					}
				}
			}
			return firstSeen;
		}

		public HashMap<Integer, Long> getLastSeen() {
			if (lastSeen == null && cellTimestamps != null) {
				lastSeen = new HashMap<Integer, Long>();
				// Each later timestamp overwrites, leaving the latest one per cell.
				for (long tstamp : cellTimestamps.keySet()) {
					lastSeen.put(cellTimestamps.get(tstamp), tstamp);
				}
			}
			return lastSeen;
		}

		/**
		 * Null until loadCells has run.
		 */
		public Integer getUniqueCellCount() {
			if (uniqueCells == null && getLastSeen() != null) {
				uniqueCells = lastSeen.size();
			}
			return uniqueCells;
		}

		/**
		 * Measures each seen timestamp back from the latest one and returns the median. 100, 160
		 * and 200 give 0, 40, 100 with median 40; 0, 40, 60, 100 give (40+60)/2 = 50. Index 1
		 * stores firstSeenDurations and 2 stores lastSeenDurations.
		 */
		public Double medianDuration(HashMap<Integer, Long> seen, int index) {

			Double result = null;
			if (seen != null) {

				// O(n)
				int size = seen.size();
				List<Long> locations = new ArrayList<Long>(size);
				Logger.verbose(tag, ".");
				Logger.verbose(tag, "Put the timestamps to the list:");

				for (int key : seen.keySet()) {

					long s = seen.get(key);
					locations.add(s);
					Logger.verbose(tag, "Cell ID: " + key + " SeenTimestamp: " + s);

				}

				// O(n)
				long max = Collections.max(locations);
				Logger.verbose(tag, "MAX: " + max);

				Logger.verbose(tag, ".");
				Logger.verbose(tag, "Calculate SeenDuration:");
				int size2 = seen.size();
				ArrayList<Long> segmentLengths = new ArrayList<Long>(size2);
				for (long seenTimestamp : locations) {

					segmentLengths.add(max - seenTimestamp);
					Logger.verbose(tag, "SeenTimestamp: " + seenTimestamp + " SeenDuration: " + (max - seenTimestamp));
				}

				if (index == 1) {

					// write to global variable
					this.firstSeenDurations = segmentLengths;
				}

				if (index == 2) {
					// write to global variable
					this.lastSeenDurations = segmentLengths;
				}

				// O(n logn)
				Collections.sort(segmentLengths);

				Logger.verbose(tag, ".");
				Logger.verbose(tag, "After Sort:");

				for (long l : segmentLengths) {
					Logger.verbose(tag, "SeenDuration: " + l);
				}
				Logger.verbose(tag, ".");
				Logger.verbose(tag, "Calculate the median:");
				int size3 = segmentLengths.size();
				int middle = size3 / 2;
				Logger.verbose(tag, "Middle index: " + middle);
				if (size3 % 2 == 1) {

					// size is odd
					Double x = (double) segmentLengths.get(middle);
					result = new Double((double) x);
					Logger.verbose(tag, "MEDIAN: " + result);

				} else {

					// size is even
					long y1 = segmentLengths.get(middle - 1);
					long y2 = segmentLengths.get(middle);
					Double z = (y1 + y2) / 2.0;
					result = new Double((double) z);
					Logger.verbose(tag, "MEDIAN: " + result);
				}
			}
			return result;
		}

		/**
		 * The medians must run before durationBalance, because they fill the lists it sums. p3 can
		 * be negative, so the average can fall below 0.
		 */
		public double getMobilityProbability() {
			if (probability == null) {
				if (firstSeenMedian == null || firstSeenDurations == null) {
					firstSeenMedian = medianDuration(this.getFirstSeen(), 1);
				}
				if (lastSeenMedian == null || lastSeenDurations == null) {
					lastSeenMedian = medianDuration(this.getLastSeen(), 2);
				}

				double p1 = membershipDegree(firstSeenMedian);
				double p2 = membershipDegree(lastSeenMedian);
				double p3 = durationBalance();

				probability = ((p1 + p2 + p3) / 3);

				Logger.verbose(tag, "p1 = " + p1 + " p2 = " + p2 + " p3 = " + p3 + " p = " + probability);
			}
			return probability;
		}

		/**
		 * Measure the membership degree of a given value in the trapezium
		 * spanned by the interval length
		 * 
		 * @param value
		 * @return
		 */

		private double membershipDegree(double value) {
			// Trapezoid over the length: 0 up to 10%, rising to 1 at 25%, 1 up to 75%, falling to
			// 0 at 90%, 0 beyond. A length of 1,200,000 gives 120,000, 300,000, 900,000 and
			// 1,080,000, and a median of 210,000 scores 0.5. A zero length yields 0.
			double m1, m2, m3, m4;
			m1 = (10 / 100d) * length();
			m2 = length() * (25 / 100d);
			m3 = length() * (75 / 100d);
			m4 = length() * (90 / 100d);
			double result = 0;
			if ((m1 < value) && (value <= m2)) {
				result = ((1 / (m2 - m1)) * (value - m1)) + 0;
			} else if ((m2 < value) && (value <= m3)) {
				result = 1;
			} else if ((m3 <= value) && (value < m4)) {
				result = (-(1 / (m4 - m3)) * (value - m3)) + 1;
			}

			Logger.verbose(tag, "T1 = " + m1 + " T2 = " + m2 
								+ " T3 = " + m3 + " T4 = " + m4 
								+ " Median = " + value + " Result = " + result);
			return result;
		}

		/**
		 * Calculate the duration balance of segment lengths between first and
		 * last observed locations
		 * 
		 * @return
		 */
		private double durationBalance() {
			// 1 minus the gap between the sums over half the first sum. firstSum 1000 with lastSum
			// 800 gives 1 - 200/500 = 0.6; with lastSum 1600 it gives -0.2.
			double result = 0;
			long firstSum = 0;
			if (this.firstSeenDurations != null) {
				for (long segment : this.firstSeenDurations) {
					firstSum += segment;
				}
			}
			long lastSum = 0;
			if (this.lastSeenDurations != null) {
				for (long segment : this.lastSeenDurations) {
					lastSum += segment;
				}
			}

			// difference of both sums relative to half of the first sum
			double divider = (firstSum / 2d);
			// A zero first sum leaves 0 instead of dividing by zero.
			if (divider > 0) {
				result = 1 - (Math.abs(firstSum - lastSum) / divider);
			}

			Logger.verbose(tag, "Sum First: " + firstSum + " Sum Last: " + lastSum + " Result: " + result);
			return result;
		}
	}

}
