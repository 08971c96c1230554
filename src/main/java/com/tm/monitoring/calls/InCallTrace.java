package com.tm.monitoring.calls;

import com.tm.qos.SignalLog;

/**
 * In-call stage that also collects signal samples while the call is active.
 */
public class InCallTrace extends CallPhaseTrace {

    private SignalLog signalSamples = new SignalLog();

    public InCallTrace(long startTimestamp, long referenceTime, CallCellRecord initCellRecord,
                       int initNetworkType, String networkClass, StringBuilder wifiInfo,
                       int roaming) {
        super(startTimestamp, referenceTime, initCellRecord, initNetworkType,
                networkClass, wifiInfo, roaming);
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
