package com.tm.monitoring.calls;

import com.lanberio.util.CellData;

/**
 * A cell-event recorded during a call
 */
public class CallCellEvent
{
	CellData cellInfo;
	String mccMnc;
	boolean hasMarker;
	String signalInfo;
	int timeOffset;
	int networkTypeCode;
	int extraCode;

	/* ctor & toString */
	public CallCellEvent() {
		cellInfo = new CellData();
		mccMnc = null;
		hasMarker = false;
		signalInfo = null;
		timeOffset = 0;
		networkTypeCode = 0;
		extraCode = 0;
	}

	/**
	 * @return associated information in a readable style for debugging
	 */
	@Override
	public String toString() {
		return "MCC/MNC: " + mccMnc + "Cell: " + cellInfo.toString() + " Signal: " + signalInfo
				+ " Time[sec rel. to start]:" + timeOffset + " NetworkType: " + networkTypeCode;
	}

	/**
	 * Appends a compact dump of this event to the builder
	 * @param builder
	 */
	public void appendTo(StringBuilder builder) {
		// Writes H{mccMnc#marker#offset|cell|signal|networkType|extra}. A null signal leaves its
		// field empty so the field count stays the same, while a null mccMnc is written as the
		// text null.
		builder.append("H{");
		builder.append(mccMnc);
		if (hasMarker) {
			builder.append("#1#");
		} else {
			builder.append("#0#");
		}
		builder.append(timeOffset + "|");
		builder.append(cellInfo.toString() + "|");
		if (signalInfo != null) {
			builder.append(signalInfo);
		}
		builder.append("|" + networkTypeCode);
		builder.append("|" + extraCode);
		builder.append("}");
	}
}
