/*
 * Captures the cell, network and signal state at one moment of a call and writes it as an H{...}
 * block. The constructor copies the bit error rate out of the signal info when it is present.
 * appendTo writes the key, then ber and the signal's report text only when they exist.
 */
package com.tm.monitoring.calls;

import android.telephony.CellLocation;

import com.tm.signal.SignalInfo;
import com.lanberio.util.CellData;
import com.lanberio.util.DateUtil;
import com.lanberio.util.TimeFormat;

public class CallCellRecord {
	private boolean flag;
	private String mccMnc;
	private long timestamp;
	private CellData cellInfo;
	private SignalInfo signal;
	
	private int networkType;
	private int networkId;
	private Integer gsmBitErrorRate = null;

	
	public CallCellRecord(long timestamp, String mccMnc, boolean voiceCall, CellLocation cellLocation, int networkType, SignalInfo signal, int signalLevel) {
		this.timestamp = timestamp;
		this.mccMnc = mccMnc;
		this.flag = voiceCall;
		
		this.cellInfo = new CellData();
		cellInfo.setLocation(cellLocation);
		
		this.networkId = networkType;
		this.signal = signal;
		this.gsmBitErrorRate = (this.signal != null) ? signal.getBitErrorRate() : null;
		this.networkType = networkType;
	}
	
	
	
	public void appendTo(StringBuilder builder) {
		builder.append("H{");
		builder.append("i{" + buildKey() + "}");
		if (gsmBitErrorRate != null) {
			builder.append("ber{" + gsmBitErrorRate.intValue() + "}");
		}
		if (signal != null) {
			builder.append(signal.toReportString().toString());
		}
		builder.append("}");
	}
	
	/**
	 * The key is time|mccMnc|1 or 0 for the voice flag|cell|networkId, e.g.
	 * "<time>|<mccMnc>|1|<cell>|<id>" for a voice call. networkId holds the networkType argument
	 * given to the constructor, and a null mccMnc is written as "null".
	 */
	private String buildKey() {
		StringBuilder builder = new StringBuilder();
		builder.append(DateUtil.formatTimestamp(timestamp) + "|");
		builder.append(mccMnc);
		if (flag) {
			builder.append("|1|");
		} else {
			builder.append("|0|");
		}
		builder.append(cellInfo.toString() + "|");
		builder.append(networkId);
		return builder.toString();
	}
	
	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();
		b.append("TimeStamp: " + TimeFormat.format(timestamp));
		b.append(" MCC/MNC: " + (mccMnc == null ? "NULL" : mccMnc));
		b.append(" Cell: " + (cellInfo == null ? "NULL" : cellInfo.toString()));
		b.append(" Signal: " + (signal == null ? "NULL" : signal.toString()));
		b.append(" NetworkType: " + this.networkType);
		b.append(" GsmBitErrorRate: " + (gsmBitErrorRate == null ? "NULL" : gsmBitErrorRate.intValue()));
		return b.toString();
	}

	
	
	
}
