/*
 * Collects one phase of a call: its start time, service-state phase number, bearer packet counts
 * in each direction and a list of cell-events, and writes them as a "Tp{...}" block. Events are
 * added one at a time through addCellEvent. appendTo writes the header, a BP block only when
 * either counter is positive, then each event in insertion order.
 */
package com.tm.monitoring.calls;

import com.lanberio.util.DateUtil;
import com.lanberio.util.CellData;

import java.util.ArrayList;

/**
 * Cell-events and packet counters of one service-state phase of a call
 */
public class CallSegment {
	long startTime;
	long bearerPacketsIn;
	long bearerPacketsOut;
	int serviceStatePhase;
	private ArrayList<CallCellEvent> cellEvents;

	public CallSegment() {
		bearerPacketsIn = 0;
		bearerPacketsOut = 0;
		cellEvents = new ArrayList<CallCellEvent>(2);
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

	public void appendTo(StringBuilder builder) {
		builder.append("Tp{");
		builder.append("dt{" + DateUtil.formatTimestamp(startTime) + "}");
		builder.append("ssp{" + serviceStatePhase + "}");
		if(bearerPacketsIn > 0 || bearerPacketsOut >0){
			builder.append("BP{"+bearerPacketsIn+"#"+bearerPacketsOut+"}");
		}
		// Dump the cell-events...
		for (CallCellEvent e : cellEvents) {
			e.appendTo(builder);
		}
		// Emptying the list here means each event is written by one appendTo only, so a second
		// call without new events writes just the header.
		cellEvents.clear();
		builder.append("}");
	}
}
