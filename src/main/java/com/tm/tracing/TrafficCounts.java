/*
 * Holds four byte counters, received and sent for mobile and for other networks, with in-place
 * copy, add and subtract for totalling or comparing them.
 */
package com.tm.tracing;

public class TrafficCounts {
	public long mobileRx = 0, mobileTx = 0, otherRx = 0, otherTx = 0;

	public void copyFrom(TrafficCounts c) {
		mobileRx = c.mobileRx;
		mobileTx = c.mobileTx;
		otherRx = c.otherRx;
		otherTx = c.otherTx;
	}

	public void add(TrafficCounts trafficCounts) {
		mobileRx += trafficCounts.mobileRx;
		mobileTx += trafficCounts.mobileTx;
		otherRx += trafficCounts.otherRx;
		otherTx += trafficCounts.otherTx;
	}

	public void subtract(TrafficCounts t) {
		mobileRx -= t.mobileRx;
		mobileTx -= t.mobileTx;
		otherRx -= t.otherRx;
		otherTx -= t.otherTx;
	}

}
