package com.tm.monitoring.calls;

import com.tm.qos.SignalLog;

/**
 * In-call stage that also collects signal samples while the call is active.
 */
public class InCallTrace extends CallPhaseTrace {

    private SignalLog signalSamples = new SignalLog();

    public InCallTrace(long rxBytes, long txBytes, CallCellRecord initCellRecord,
                       int initNetworkType, String signalInfo, StringBuilder wifiInfo,
                       int wifiState) {
        super(rxBytes, txBytes, initCellRecord, initNetworkType,
                signalInfo, wifiInfo, wifiState);
    }

    public SignalLog getSignalSamples() {
        return signalSamples;
    }

    /**
     * The order is start fields, then signal samples, then end fields.
     */
    public void dumpDetails(StringBuilder sb) {
        super.appendTo(sb,"start");
        sb.append("SIt{" + signalSamples.dump() + "}");
        super.appendTo(sb,"end");
    }
}
