/*
 * Holds one call log entry and writes it as a CLE{...} block for the report. Only the constructor
 * that takes a full number reads the SIM and network country codes. classifyNumber needs both
 * codes plus the full number to ask PhoneNumberClassifier for the national class and number type,
 * so entries from the other constructor keep -1 for both. endTime and logType are optional and are
 * written only when set.
 */
package com.tm.monitoring.calls;

import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

public class CallLogEntry {

	private final String tag = "RO.CALL.LOG.ENTRY";

	private long startTime;
	private int durationSeconds;
	private int callType;
	private String numberHash;
	private String fullNumber;
	private boolean sameMsisdn = false;
	/**
	 * -1 in numberType and nationalClass means not classified, and isClassified counts the entry
	 * as classified once either of them is set.
	 */
	private long numberType = -1;
	private long nationalClass = -1;
	/**
	 * -1 means no end time, and buildString then leaves the end field out.
	 */
	private long endTime;
	private String simCountry = null;
	private String networkCountry = null;

	private String logType;

	public CallLogEntry(long startTime, int callDurationSeconds, int callType, String numberHash) {
		this.startTime = startTime;
		this.durationSeconds = callDurationSeconds;
		this.callType = callType;
		this.numberHash = numberHash;
		this.fullNumber = null;
		this.endTime = -1;
	}

	public CallLogEntry(long startTime, int callDurationSeconds, int callType, String numberHash, String fnumber) {
		this.startTime = startTime;
		this.durationSeconds = callDurationSeconds;
		this.callType = callType;
		this.numberHash = numberHash;
		this.fullNumber = fnumber;
		this.endTime = -1;

		TelephonyManager tm = CoreMediator.getTelephonyManager();

		if (tm != null) {
			simCountry = tm.getSimCountryIso();
			networkCountry = tm.getNetworkCountryIso();
		}

	}

	public long getStartTime() {
		return startTime;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public int getCallType() {
		return callType;
	}

	public String getNumberHash() {
		return numberHash;
	}

	public void setLogType(String logType) {
		this.logType = logType;
		
	}
	
	public String getLogType() {
		return logType;
		
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;

	}

	public void setSameMsisdn(boolean sameMsisdn) {
		this.sameMsisdn = sameMsisdn;
	}

	public void classifyNumber() {
		Logger.verbose(tag, "Is CLE classified? " + isClassified());

		if (isClassified() || fullNumber == null || this.networkCountry == null
				|| this.simCountry == null)
			return;
		Logger.verbose(tag, "classify phone number");
		// The country codes are upper-cased before the call. Both values are read from the
		// singleton only after classify returns true; on false both stay -1.
		if (PhoneNumberClassifier.getInstance().classify(fullNumber,
			networkCountry.toUpperCase(), simCountry.toUpperCase())) {
			Logger.verbose(tag, "classification successful!");
			this.nationalClass = PhoneNumberClassifier.getInstance().getNationalState();
			this.numberType = PhoneNumberClassifier.getInstance().getMobileFlag();
		}
	}

	public boolean isClassified() {
		return nationalClass != -1 || numberType != -1;
	}

	public void logDetails(String logTag) {

		Logger.verbose(logTag,
				"Timestamp init: " + TimeFormat.format(startTime)
						+ " Timestamp end: " + TimeFormat.format(endTime)
						+ " Duration: " + durationSeconds + " s" + " Type: "
						+ callType + " hash Number: " + numberHash
						+ " IsSameMsisdn: " + sameMsisdn + " full Number: "
						+ fullNumber + " Call number is national: "
						+ nationalClass + " Call number type: " + numberType);

	}

	public void appendTo(StringBuilder b) {
		b.append(buildString());
	}

	/**
	 * Example with no end time and no log type: call type 2, 65 s, a different MSISDN and no
	 * classification give "CLE{<time>#2#65#0#-1#-1}". A set end time adds "#<end>" before the
	 * closing brace, and a log type follows as cl_logtype{...}.
	 */
	private String buildString() {
		StringBuilder b = new StringBuilder();
		b.append("CLE{");
		b.append(DateUtil.formatTimestamp(this.startTime));
		b.append("#");
		b.append(this.callType);
		b.append("#");
		b.append(this.durationSeconds);

		b.append("#");
		b.append(this.sameMsisdn ? "1" : "0");

		b.append("#");
		b.append(this.numberType);

		b.append("#");
		b.append(this.nationalClass);

		if (this.endTime != -1) {
			b.append("#");
			b.append(DateUtil.formatTimestamp(this.endTime));
		}

		b.append("}");

		if (logType != null) {
			b.append("cl_logtype{" + logType + "}");
		}

		return b.toString();

	}

}
