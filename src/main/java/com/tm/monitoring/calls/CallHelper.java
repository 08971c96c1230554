/*
 * Builds per-day call statistics from CoreMediator's call records on a background AsyncTask and
 * hands the list to a listener. Records inside the requested interval get their duration rounded
 * when needed and are added to the bucket for their start of day, in the incoming or outgoing
 * counters. The other methods pick one direction's counters, pick one scope's value, or merge a
 * range of day buckets. The returned request wraps the running task.
 */
package com.tm.monitoring.calls;

import android.os.AsyncTask;
import android.os.Build;

import com.tm.limits.CallLimit;
import com.tm.limits.Limit;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DateUtil;
import com.lanberio.util.RODataRequest;
import com.lanberio.util.TaskRequest;

import java.util.ArrayList;
import java.util.List;

public class CallHelper {

	/**
	 * Counters for one day split by direction; aggregateStats reuses this class as a running sum
	 * over several days.
	 */
	public class CallStatsBucket {

		/**
		 * Start of the first day covered
		 */
		long firstTime = 0;

		/**
		 * Start of the last merged day
		 */
		long lastTime = 0;

		/**
		 * Merge counter, starting at one
		 */
		long count = 1;

		CallStats incomingCounters;
		CallStats outgoingCounters;

		public CallStatsBucket() {
			incomingCounters = new CallStats();
			outgoingCounters = new CallStats();
		}

		/**
		 * Example: merging days D1 then D2 into a fresh bucket gives firstTime D1, lastTime D2 and
		 * count 3, because count starts at 1.
		 */
		public void merge(CallStatsBucket r) {
			if (firstTime == 0) {
				firstTime = r.firstTime;
			}
			incomingCounters.add(r.incomingCounters);
			outgoingCounters.add(r.outgoingCounters);
			lastTime = r.firstTime;
			count++;

		}

	}
	
	public synchronized RODataRequest requestCallStats(
			final CallCounterRequestStateListener callBack,
			final long from,
			final long until,
			final DurationRounding roundParams) {
		AsyncTask<Void, Object, Object> task = new AsyncTask<Void, Object, Object>() {

			CallCounterRequestStateListener callBackL = callBack;
			long intervalFrom = from;
			long intervalTo = until;
			DurationRounding roundingParams = roundParams;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (callBackL != null)
					callBackL.onStarted();
			}

			@Override
			protected Object doInBackground(Void[] o) {

				List<CallStatsBucket> counters = new ArrayList<CallStatsBucket>();
				// Makes one empty bucket per day, starting at the start of from's day and
				// continuing while that start is before until. From day1 10:00 to day3 09:00 gives
				// day1, day2 and day3, so days without calls still appear.
				for (long startOfDay = DateUtil.startOfDay(intervalFrom); startOfDay < intervalTo; startOfDay += DateUtil.MILLIS_PER_DAY) {
					CallStatsBucket statsInit = new CallStatsBucket();
					statsInit.firstTime = DateUtil.startOfDay(startOfDay);
					counters.add(statsInit);
				}

				CoreMediator cm = CoreMediator.getInstance();
				if (cm != null) {
					CdrRecord[] events = cm.getCallRecords();
					if (events != null && events.length > 0) {
						for (CdrRecord event : events) {
							// Both ends are inclusive, so a record at exactly until, when until is
							// a midnight, finds no bucket and addEvent appends one for that day.
							if ((event.timestamp >= intervalFrom)
									&& (event.timestamp <= intervalTo)) {
								addEvent(counters,
										applyRounding(event, roundingParams));
							}
						}
					}
				}
				return counters;
			}

			private CdrRecord applyRounding(CdrRecord event,
					DurationRounding rounding) {
				// Only records with no rounded duration yet and type 1, 9 or 6 are rounded, and
				// the result is stored on the record object itself.
				if (event.getRoundedDuration() == 0 && rounding != null
						&& (event.getEventType() == 1
								|| event.getEventType() == 9 || event
								.getEventType() == 6)) {

					long newDuration = rounding.roundDuration(event.getDuration());
					event.setRoundedDuration((int) newDuration);

				}
				return event;
			}

			private void addEvent(List<CallStatsBucket> statistics, CdrRecord r) {

				if (statistics.isEmpty()) {
					addNewStats(statistics, r);
					return;
				}

				CallStatsBucket prevR = findStatsByTime(statistics, r.timestamp);

				if (prevR != null) {
					accumulate(r, prevR);
				} else {
					addNewStats(statistics, r);
				}

			}

			private CallStatsBucket findStatsByTime(List<CallStatsBucket> statistics,
					long time) {
				CallStatsBucket result = null;
				long startOfDay = DateUtil.startOfDay(time);
				for (CallStatsBucket x : statistics) {
					if (x.firstTime == startOfDay) {
						result = x;
						break;
					}
				}
				return result;
			}

			private void addNewStats(List<CallStatsBucket> statistics, CdrRecord r) {
				CallStatsBucket result = new CallStatsBucket();
				result.firstTime = DateUtil.startOfDay(r.timestamp);
				accumulate(r, result);
				statistics.add(result);

			}

			private void accumulate(CdrRecord event, CallStatsBucket prevR) {
				CallStats x = null;

				// Direction 1 goes to the incoming counters, and every other direction goes to the
				// outgoing ones. Event types not listed in the switch are ignored.
				if (event.direction == 1) {
					x = prevR.incomingCounters;
				} else {
					x = prevR.outgoingCounters;
				}

				// Every case adds the event's duration, so these fields hold summed durations.
				// Types 0, 8, 5 and 11 feed holdTime, and types 1, 9, 12 and 6 feed callCount.
				switch (event.eventType) {
				case 0:
					x.holdTime += event.getDuration();
					break;
				case 1:
					x.callCount += event.getDuration();
					break;
				case 8:
					x.otherCount += event.getDuration();
					x.holdTime += event.getDuration();
					break;
				case 5:
					x.disconnectCount += event.getDuration();
					x.holdTime += event.getDuration();
					break;
				case 9:
					x.totalTime += event.getDuration();
					x.callCount += event.getDuration();
					break;
				case 11:
					x.alertingCount += event.getDuration();
					x.holdTime += event.getDuration();
					break;
				case 12:
					x.failCount += event.getDuration();
					x.callCount += event.getDuration();
					break;
				case 6:
					x.connectedCount += event.getDuration();
					x.callCount += event.getDuration();
					break;
				}

			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Runs on the UI thread after doInBackground; the cast holds because
				// doInBackground returns the bucket list.
				if (callBackL != null)
					callBackL.onFinished((List<CallStatsBucket>) result);

			}

		};

		// Up to HONEYCOMB plain execute() is used, while later levels run the task on the shared
		// thread pool instead of the serial default executor.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		TaskRequest request = new TaskRequest(task);
		return request;
	}

	public long selectCounterValue(CallStats input, Limit.Scope scope) {
		// accumulate books the durations per place: types 1 (other places) and 6, 9, 12 (home,
		// work, roaming) all go to callCount, and 6, 9, 12 also to connectedCount, totalTime and
		// failCount.
		switch (scope) {
		case TOTAL:
			return input.getCallCount();
		case ROAMING:
			return input.getFailCount();
		case NON_ROAMING:
			return input.getSuccessCount();
		case HOME:
			return input.getConnectedCount();
		case WORK:
			return input.getTotalTime();
		default:
			return input.getCallCount();
		}
	}

	/**
	 * MT returns the incoming counters and MO returns the outgoing ones. Any other direction adds
	 * the outgoing counters into the incoming ones in place, so the bucket keeps that sum.
	 */
	public CallStats selectCounters(CallStatsBucket statistics,
			CallLimit.CallDirection direction) {
		CallStats inp = statistics.outgoingCounters;
		CallStats dst = statistics.incomingCounters;

		if (direction != CallLimit.CallDirection.MT) {
			if (direction == CallLimit.CallDirection.MO) {
				dst = inp;
			} else {
				// dst is the bucket's own incoming object, so each such call adds the outgoing
				// counters in again: two calls leave incoming plus twice outgoing.
				dst.add(inp);
			}
		}
		return dst;
	}

	/**
	 * Merges the buckets whose firstTime lies in [from, until], inclusive, in list order. With no
	 * match or a null list, the result has firstTime 0 and count 1.
	 */
	public CallStatsBucket aggregateStats(List<CallStatsBucket> events, long from, long until) {
		CallStatsBucket res = new CallStatsBucket();

		if (events != null) {
			for (CallStatsBucket event : events) {
				if (event.firstTime >= from && event.firstTime <= until) {
					res.merge(event);
				}
			}
		}

		return res;
	}
	
	/**
	 * onStarted runs on the UI thread before the background work, and onFinished runs on it
	 * afterwards with the day buckets.
	 */
	public interface CallCounterRequestStateListener {

		void onStarted();

		void onFinished(List<CallStatsBucket> result);

	}
}
