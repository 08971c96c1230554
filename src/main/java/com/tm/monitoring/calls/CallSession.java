/*
 * Holds what is recorded for one call: type bits, timing fields, cause strings and flags, a list
 * of cell-events seeded by the constructor, and a ring buffer of up to 120 signal samples. While
 * the call runs, callers add cell-events and signal samples. appendTo then writes the whole
 * session as a "T{...}" block. That block includes a signal trace of at most 30 samples, picked by
 * selectSampleIndices and written oldest first. No method here sets startTime, connectTime,
 * disconnectTime or the cause strings, so they keep their defaults unless assigned from elsewhere
 * in the package.
 */
package com.tm.monitoring.calls;

import android.telephony.TelephonyManager;

import com.lanberio.util.ByteCipher;
import com.lanberio.util.CellData;
import com.lanberio.util.DateUtil;
import com.tm.loctraffic.LocationTrafficMediator;
import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains all cell(and time)-information for a call
 */
public class CallSession implements Iterable<CallCellEvent> {
	// call types for call-registry
	int callType, disconnectReason;
	public int duration;
	long startTime;
	boolean connected;
	long connectTime;
	long disconnectTime;
	private TelephonyManager telephonyManager = null;
	/**
	 * maxSamples is the ring buffer's capacity; maxLogEntries caps how many samples one signal
	 * trace may contain.
	 */
	private final int maxSamples = 120;
	private final int maxLogEntries = 30;
	int eventCount;
	// cell-events
	ArrayList<CallCellEvent> cellEvents;
	CallLogEntry callLog;
	public LocationTrafficMediator.Place callState;
	boolean alertingFlag;
	boolean disconnectCauseFlag;
	boolean failCauseFlag;
	// the alerting-time
	long alertingTime;
	String prefixInfo;
	String auxInfo;
	// disconnect-cause
	String disconnectCause;
	// fail-cause
	String failCause;
	// service-state
	int serviceState;
	// dumped as MR for handover calls
	int mrFirst;
	int mrSecond;
	// ring buffer of signal samples taken during the call
	private List<SignalSample> samples;
	/**
	 * sampleIndex is the next slot to write; bufferWrapped becomes true once slot 119 has been
	 * written, after which the oldest slots are overwritten.
	 */
	private int sampleIndex;
	private boolean bufferWrapped;
	// Signal-Log
	StringBuilder signalLog;
	StringBuilder errorLog;
	int wsState;
	StringBuilder extraLog;
	// RL-Dump
	String debugDump;

	public CallSession(CellData cellInfo, String mccMnc, boolean marker,
			String signalInfo, int timeOffset, int networkTypeCode, int extraCode) {
		cellEvents = new ArrayList<CallCellEvent>(3);
		callState = LocationTrafficMediator.Place.SPENT_OUT;
		callType = 0;
		connected = false;
		disconnectReason = 0;
		duration = 0;
		// -1 marks an alerting time that was never set and is written as AL{-1}.
		alertingTime = -1;
		alertingFlag = false;
		disconnectCause = null;
		failCause = null;
		disconnectCauseFlag = false;
		failCauseFlag = false;
		auxInfo = "";
		prefixInfo = "";
		signalLog = null;
		errorLog = null;
		extraLog = null;
		debugDump = null;
		eventCount = 0;
		mrFirst = 0;
		mrSecond = 0;
		// Add event, with current cell + Marker
		CallCellEvent event = new CallCellEvent();
		event.cellInfo.copyFrom(cellInfo);
		event.mccMnc = mccMnc;
		event.hasMarker = marker;
		event.signalInfo = signalInfo;
		event.timeOffset = timeOffset;
		event.networkTypeCode = networkTypeCode;
		event.extraCode = extraCode;
		cellEvents.add(event);
		samples = new ArrayList<SignalSample>(maxSamples);
		sampleIndex = 0;
		bufferWrapped = false;
		// addSignalSample relies on this manager to read the network type stored with every
		// sample.
		if (telephonyManager == null) {
			telephonyManager = CoreMediator.getTelephonyManager();
		}
	}

	/**
	 * @return if the call is outgoing
	 */
	public boolean isMobileOriginated() {
		// The low two bits encode direction: 1 is outgoing and 2 is incoming, e.g. callType 0x1201
		// & 3 = 1.
		return ((callType & 3) == 1);
	}

	/**
	 * @return if the call is incoming
	 */
	public boolean isMobileTerminated() {
		return ((callType & 3) == 2);
	}

	/**
	 * @return if the call had an error
	 */
	public boolean hasError() {
		// Bits 8 to 11 hold an outcome code, and 0x200, 0x300 and 0x400 count as errors, e.g.
		// 0x1201 & 0xf00 = 0x200 gives true.
		int i0 = (callType & 0xf00);
		return ((i0 == 0x200) || (i0 == 0x300) || (i0 == 0x400));
	}

	/**
	 * @return if the call is a handover call
	 */
	public boolean isHandover() {
		// Bit 12 (0x1000) marks a handover; it also makes appendTo write the MR block.
		return ((callType & 4096) == 4096);
	}

	public void addSignalSample(long timestamp, SignalInfo signal) {
		if (samples != null) {
			// A sample is kept only at index 0 or when it is at least 1000 ms after the previous
			// slot's sample. For example, samples at 0, 400 and 1100 ms keep 0 and 1100. Right
			// after a wrap the index is 0, so that sample is not time-checked.
			if ((sampleIndex <= 0)
					|| ((timestamp - samples.get(sampleIndex - 1).getTimestamp()) >= 1000)) {
				SignalSample sample = new SignalSample(timestamp, signal,
						telephonyManager.getNetworkType());
				// once the buffer has wrapped, overwrite the oldest sample
				if (sampleIndex < samples.size()) {
					samples.set(sampleIndex, sample);
				} else {
					samples.add(sampleIndex, sample);
				}
				sampleIndex++;
				// After slot 119 is written, the next write goes to slot 0.
				if (sampleIndex == maxSamples) {
					sampleIndex = 0;
					bufferWrapped = true;
				}
			}
		}
	}

	private String buildSignalTrace() {
		ArrayList<Integer> dumpIndices = selectSampleIndices();
		StringBuilder builder = new StringBuilder();
		// Add version
		builder.append("v{".concat(Integer.toString(1)).concat("}"));
		// Indices were collected newest first, so walking the list from its end writes the samples
		// oldest first.
		for (int i = dumpIndices.size(); i > 0; i--) {
			appendSample(builder, samples.get(dumpIndices.get(i - 1)));
		}
		return builder.toString();
	}

	// walks the ring buffer backwards: the newest samples are taken as they are,
	// older ones only if at least 5 seconds apart
	private ArrayList<Integer> selectSampleIndices() {
		ArrayList<Integer> dumpIndices = new ArrayList<Integer>(maxLogEntries);
		Long t1 = new Long(0);
		int savedIndex = sampleIndex;
		for (int i = 0; i < maxSamples; i++) {
			// This walk moves sampleIndex backwards and restores it before returning, so new
			// samples keep their write position. Without a wrap it ends at slot 0; after a wrap it
			// continues from slot 119.
			if (sampleIndex <= 0) {
				if (!bufferWrapped) {
					sampleIndex = savedIndex;
					return dumpIndices;
				}
				sampleIndex = maxSamples;
			}
			sampleIndex--;

			// The newest 10 samples (30 / 3) are all taken. After that, a sample is taken only if
			// it is at least 5000 ms older than the last one taken. For example, with t1 = 60000,
			// a sample at 56000 is skipped and one at 55000 is taken.
			if (i < maxLogEntries / 3) {
				dumpIndices.add(sampleIndex);
				t1 = samples.get(sampleIndex).getTimestamp();
			} else {
				long t2 = samples.get(sampleIndex).getTimestamp();
				if ((t1 - t2) >= 5000) {
					dumpIndices.add(sampleIndex);
					t1 = samples.get(sampleIndex).getTimestamp();
				}
			}
			// The walk stops at 30 indices or after visiting all 120 slots, whichever comes first.
			if (dumpIndices.size() == maxLogEntries) {
				break;
			}
		}
		sampleIndex = savedIndex;
		return dumpIndices;
	}

	/**
	 * A sample with a null signal writes nothing, so the trace can have fewer entries than
	 * selected indices.
	 */
	private void appendSample(StringBuilder builder, SignalSample sample) {
		SignalInfo signal = sample.getSignal();
		if (signal != null) {
			CharSequence signalInfo = signal.toReportString();
			builder.append("i{" + ByteCipher.formatTime(sample.getTimestamp(), false) + "}");
			builder.append(signalInfo);
		}
	}

	/**
	 * @return the call's duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @return the call's start-time
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the call's related call-log-entry
	 */
	public CallLogEntry getCallLog() {
		return callLog;
	}

	/**
	 * add a call-cell-event
	 */
	public void addCellEvent(CellData cellInfo, String mccMnc, boolean marker,
			String signalInfo, int timeOffset, int networkTypeCode, int extraCode) {
		CallCellEvent event = new CallCellEvent();
		event.cellInfo.copyFrom(cellInfo);
		event.mccMnc = mccMnc;
		event.hasMarker = marker;
		event.signalInfo = signalInfo;
		event.timeOffset = timeOffset;
		event.networkTypeCode = networkTypeCode;
		event.extraCode = extraCode;
		cellEvents.add(event);
	}

	/**
	 * Iterates over all cell-events of the call
	 */
	@Override
	public Iterator<CallCellEvent> iterator() {
		return cellEvents.iterator();
	}

	/**
	 * radioAccess is only written into the ra block; the session does not keep it.
	 */
	public void appendTo(StringBuilder builder, int radioAccess) {
		builder.append("T{");
		builder.append("dt{" + DateUtil.formatTimestamp(startTime) + "}");
		builder.append("ty{" + callType + "}");
		builder.append("du{" + duration + "}");
		builder.append("ra{" + radioAccess + "}");
		builder.append("ss{" + serviceState + "}");
		if (disconnectReason > 0) {
			builder.append("dr{" + disconnectReason + "}");
		}
		builder.append(prefixInfo);
		builder.append(auxInfo);
		// Dump the signals...
		builder.append("SIt{" + buildSignalTrace() + "}");
		// Dump the cellevents...
		for (CallCellEvent e : cellEvents) {
			e.appendTo(builder);
		}
		builder.append("AL{" + alertingTime + "}");
		builder.append(new StringBuilder().append("ALF{").append(alertingFlag ? "1" : "0").append("}").toString());
		// CT is an absolute difference while DCT is signed. With connectTime and disconnectTime
		// left at 0 and startTime 5000, CT is 5000 and DCT is -5000.
		builder.append("CT{" + Math.abs(connectTime - startTime) + "}");
		builder.append(new StringBuilder().append("CTF{").append(connected ? "1" : "0").append("}").toString());
		builder.append("DCT{" + (disconnectTime - startTime) + "}");
		if (disconnectCause != null) {
			builder.append("DC{" + disconnectCause + "}");
		}
		builder.append(new StringBuilder().append("DCF{").append(disconnectCauseFlag ? "1" : "0").append("}").toString());
		if (failCause != null) {
			builder.append("FC{" + failCause + "}");
		}
		builder.append(new StringBuilder().append("FCF{").append(failCauseFlag ? "1" : "0").append("}").toString());
		if (isHandover()) {
			builder.append("MR{" + mrFirst + "#" + mrSecond + "}");
		}
		// Each log is written only when it holds more than one character, behind a one-letter tag
		// (s or e).
		if ((signalLog != null) && (signalLog.length() > 1)) {
			builder.append("s");
			builder.append(signalLog);
		}
		if ((errorLog != null) && (errorLog.length() > 1)) {
			builder.append("e");
			builder.append(errorLog);
		}
		builder.append("ws{" + wsState + "}");
		if (extraLog != null) {
			builder.append(extraLog);
		}
		// The call-log block needs a positive start time; its fields are joined with '#' in the
		// order time, number hash, type, duration.
		if ((callLog != null) && (callLog.getStartTime() > 0)){
			builder.append("cl{");
			builder.append(DateUtil.formatTimestamp(callLog.getStartTime()));
			builder.append("#");
			builder.append(callLog.getNumberHash());
			builder.append("#");
			builder.append(callLog.getCallType());
			builder.append("#");
			builder.append(callLog.getDurationSeconds());
			builder.append("}");
			if (callLog.getLogType() != null) {
				builder.append("cl_logtype{" + callLog.getLogType() + "}");
			}
		}
		if (debugDump != null) {
			builder.append("sDebugRLdump{" + debugDump + "}");
		}
		builder.append("}");
	}

	public LocationTrafficMediator.Place getCallState() {
		return callState;
	}

	/**
	 * Holds one sample: its time in milliseconds, the SignalInfo object passed in, and the network
	 * type read when the sample was added.
	 */
	private class SignalSample {

		private long timestamp;
		private SignalInfo signal;
		private int networkType;

		public SignalSample(long timestamp, SignalInfo signal, int networkType) {
			super();
			this.timestamp = timestamp;
			this.signal = signal;
			this.networkType = networkType;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public SignalInfo getSignal() {
			return this.signal;
		}
	}
}
