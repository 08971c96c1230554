/*
 * Holds one day's totals, in whole seconds, for the in-service, emergency-only, out-of-service and
 * power-off states. QosTracker writes the package-private fields directly and reads them for its
 * percentage and daily summary; the accessors expose the same values.
 */
package com.tm.qos;

/**
 * Data structure used to store all data 
 * for an individual day.
 */
public class QosEntry {

	int inServiceSeconds;
	int emergencyOnlySeconds;
	int outOfServiceSeconds;
	int powerOffSeconds;

	public void setInServiceSeconds(final int out) {
		inServiceSeconds = out;
	}

	public void setEmergencyOnlySeconds(final int out) {
		emergencyOnlySeconds = out;
	}

	public void setOutOfServiceSeconds(final int out) {
		outOfServiceSeconds = out;
	}

	public void setPowerOffSeconds(final int out) {
		powerOffSeconds = out;
	}

	public int getInServiceSeconds() {
		return inServiceSeconds;
	}

	public int getEmergencyOnlySeconds() {
		return emergencyOnlySeconds;
	}

	public int getOutOfServiceSeconds() {
		return outOfServiceSeconds;
	}

	public int getPowerOffSeconds() {
		return powerOffSeconds;
	}
}
