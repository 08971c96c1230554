/*
 * Holds the counters for one reporting period of phone activity. updateActiveTime adds up whole
 * seconds between calls on the elapsed-realtime clock. appendReport writes the period's ptt, paut,
 * pars, pdrs, pmp, plm and preb values and then starts a new period. The other setters store or
 * count values that appendReport doesn't write. The reset clears the counters and the stored
 * reboot number but keeps plmTime.
 */
package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.prefs.PrefStore;
import com.lanberio.util.DateUtil;

public final class PhoneActivityLog {

	public long startTime = 0;
	public int activeSeconds = 0;

	public int resetCount = 0;

	public int dataResetCount = 0;

	public long lastElapsed = 0;

	public int mpCount = 0;

	long setupTime;

	int setupCount;

	int timestampCount;

	long timestamp;

	long checkTime;

	int checkCount;

	int stateCode;

	/**
	 * Time reported as "plm"
	 */
	long plmTime;

	long eventTime;

	int changeCount;

	int otherEventCount;

	int mode;

	int eventCount;

	int idleCount;

	int sleepCount;

	int wakeCount;

	int extraEventCount;

	int failureCount;

	long syncTime;

	long uploadTime;

	long downloadTime;

	int syncCount;

	int uploadCount;

	int downloadCount;

	long wakeTime;

	long sleepTime;

	long idleTime;

	/**
	 * The first call, with lastElapsed still 0, only sets the baseline, and an elapsed value at or
	 * below lastElapsed adds nothing. Each gap is cut to whole seconds: going from 10000 to 12500
	 * ms adds 2, and the 500 ms are lost.
	 */
	public void updateActiveTime() {
		final long ela = SystemClock.elapsedRealtime();
		if (lastElapsed > 0 && ela > lastElapsed) {
			activeSeconds += (ela - lastElapsed) / 1000;
		}
		lastElapsed = ela;
	}

	/**
	 * Append phone activity statistics to the given StringBuilder and start a
	 * new period
	 */
	public void appendReport(final StringBuilder b, final long timestamp,
			final long elapsedRealtime) {
		// ptt is left out until a period start has been set by the reset at the end of this
		// method.
		if (startTime > 0) {
			b.append("ptt{" + (int) ((timestamp - startTime) / 1000) + "}");
		}
		// elapsedRealtime must be on the SystemClock.elapsedRealtime scale that lastElapsed uses,
		// because it adds the time since the last update.
		b.append("paut{"
				+ (activeSeconds + (int) ((elapsedRealtime - lastElapsed) / 1000)) + "}");
		b.append("pars{" + resetCount + "}");
		b.append("pdrs{" + dataResetCount + "}");
		b.append("pmp{" + mpCount + "}");

		b.append("plm{");
		b.append(DateUtil.formatTimestamp(plmTime));
		b.append("}");
		b.append("preb{" + PrefStore.getRebootNumber() + "}");

		resetPeriod(timestamp, elapsedRealtime);
	}

	private void resetPeriod(final long timestamp, final long ela) {
		startTime = timestamp;
		lastElapsed = ela;
		activeSeconds = 0;
		resetCount = 0;
		dataResetCount = 0;
		mpCount = 0;

		PrefStore.setRebootNumber(0);
	}

	public void recordTimestamp(final long timestamp) {
		this.timestamp = timestamp;
		this.timestampCount++;
	}

	public void setStateCode(final int code) {
		stateCode = code;
	}

	public void recordEvent(final long time) {
		eventTime = time;
		eventCount++;
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	public void countOtherEvent() {
		otherEventCount++;
	}

	public void countExtraEvent() {
		extraEventCount++;
	}

	/**
	 * Counts a failed restore or store of the monitoring data.
	 */
	public void countFailure() {
		failureCount++;
	}

}
