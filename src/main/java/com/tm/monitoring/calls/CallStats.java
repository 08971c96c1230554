/*
 * Counters for calls, failures, connections and time totals. add sums another instance field by
 * field, and getSuccessCount derives successes as callCount minus failCount, so 10 calls with 3
 * failures give 7.
 */
package com.tm.monitoring.calls;

public class CallStats {
	long callCount = 0;
	long failCount = 0;
	long connectedCount = 0;
	long totalTime = 0;
	long holdTime = 0;
	long alertingCount = 0;
	long disconnectCount = 0;
	long otherCount = 0;

	public long getConnectedCount () {
		return connectedCount;
	}

	public long getSuccessCount () {
		return callCount - failCount;
	}

	public long getFailCount () {
		return failCount;
	}

	public long getCallCount () {
		return callCount;
	}

	public long getTotalTime () {
		return totalTime;
	}

	public void add(CallStats other) {
		callCount += other.callCount;
		failCount += other.failCount;
		connectedCount += other.connectedCount;
		totalTime += other.totalTime;
		holdTime += other.holdTime;
		alertingCount += other.alertingCount;
		disconnectCount += other.disconnectCount;
		otherCount += other.otherCount;
	}
}
