package com.tm.monitoring.sms;

import android.os.AsyncTask;
import android.os.Build;

import com.tm.limits.Limit;
import com.tm.limits.SmsLimit;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DateUtil;
import com.lanberio.util.RODataRequest;
import com.lanberio.util.TaskRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily SMS statistics from the SMS CDRs, the CallHelper pattern over SMS.
 */
public class SMSHelper {

	/**
	 * SMS counters for one day, or for several days once merged.
	 */
	public class SmsStats {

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

		SmsRecord receivedCounters;
		SmsRecord sentCounters;

		public SmsStats() {
			receivedCounters = new SmsRecord();
			sentCounters = new SmsRecord();
		}

		/**
		 * Only the first merge sets firstTime. Each merge moves lastTime and adds one to count.
		 */
		public void merge(SmsStats r) {
			if (firstTime == 0) {
				firstTime = r.firstTime;
			}
			receivedCounters.add(r.receivedCounters);
			sentCounters.add(r.sentCounters);
			lastTime = r.firstTime;
			count++;
		}
	}

	public synchronized RODataRequest requestSmsStats(
			final SMSCounterRequestStateListener callBack,
			final long from,
			final long until) {
		AsyncTask<Void, Object, Object> task = new AsyncTask<Void, Object, Object>() {

			SMSCounterRequestStateListener callBackL = callBack;
			long intervalFrom = from;
			long intervalTo = until;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (callBackL != null)
					callBackL.onStarted();
			}

			@Override
			protected Object doInBackground(Void[] o) {

				List<SmsStats> counters = new ArrayList<SmsStats>();
				// One empty bucket per day, from the start of the day of from while before until.
				for (long startOfDay = DateUtil.startOfDay(intervalFrom); startOfDay < intervalTo; startOfDay += DateUtil.MILLIS_PER_DAY) {
					SmsStats statsInit = new SmsStats();
					statsInit.firstTime = DateUtil.startOfDay(startOfDay);
					counters.add(statsInit);
				}

				CoreMediator cm = CoreMediator.getInstance();
				if (cm != null) {
					CdrRecord[] events = cm.getSmsRecords();
					if (events != null) {
						for (CdrRecord event : events) {
							// Both ends are inclusive, as for calls.
							if ((event.getTimestamp() >= intervalFrom)
									&& (event.getTimestamp() <= intervalTo)) {
								addEvent(counters, event);
							}
						}
					}
				}
				return counters;
			}

			private void addEvent(List<SmsStats> statistics, CdrRecord r) {
				SmsStats stats = null;
				long startOfDay = DateUtil.startOfDay(r.getTimestamp());
				for (SmsStats x : statistics) {
					if (x.firstTime == startOfDay) {
						stats = x;
						break;
					}
				}
				if (stats == null) {
					stats = new SmsStats();
					stats.firstTime = startOfDay;
					statistics.add(stats);
				}
				accumulate(r, stats);
			}

			private void accumulate(CdrRecord event, SmsStats stats) {
				// Direction 1 is a received message, every other direction a sent one. Type 3
				// counts messages at other places, 14, 15 and 16 those at home, at work and in
				// roaming (the place order of the call types). Other SMS types are not counted.
				SmsRecord x = (event.getDirection() == 1) ? stats.receivedCounters : stats.sentCounters;

				switch (event.getType()) {
				case 3:
					x.count += event.getValue();
					break;
				case 14:
					x.homeCount += event.getValue();
					x.count += event.getValue();
					break;
				case 15:
					x.workCount += event.getValue();
					x.count += event.getValue();
					break;
				case 16:
					x.roamingCount += event.getValue();
					x.count += event.getValue();
					break;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (callBackL != null)
					callBackL.onFinished((List<SmsStats>) result);
			}
		};

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return new TaskRequest(task);
	}

	public long selectCounterValue(SmsRecord input, Limit.Scope scope) {
		switch (scope) {
		case ROAMING:
			return input.getRoaming();
		case NON_ROAMING:
			return input.getNonRoaming();
		case HOME:
			return input.getHome();
		case WORK:
			return input.getWork();
		default:
			return input.getTotal();
		}
	}

	/**
	 * RECEIVED returns the received counters and SENT the sent ones. SUMOF returns a new record
	 * with both added.
	 */
	public SmsRecord selectCounters(SmsStats statistics, SmsLimit.SmsDirection direction) {
		if (direction == SmsLimit.SmsDirection.RECEIVED) {
			return statistics.receivedCounters;
		}
		if (direction == SmsLimit.SmsDirection.SENT) {
			return statistics.sentCounters;
		}
		SmsRecord sum = new SmsRecord();
		sum.add(statistics.receivedCounters);
		sum.add(statistics.sentCounters);
		return sum;
	}

	/**
	 * The bounds on firstTime are inclusive. A null or empty list returns a fresh bucket.
	 */
	public SmsStats aggregateStats(List<SmsStats> events, long from, long until) {
		SmsStats res = new SmsStats();

		if (events != null) {
			for (SmsStats event : events) {
				if (event.firstTime >= from && event.firstTime <= until) {
					res.merge(event);
				}
			}
		}

		return res;
	}

	public interface SMSCounterRequestStateListener {

		void onStarted();

		void onFinished(List<SmsStats> result);

	}
}
