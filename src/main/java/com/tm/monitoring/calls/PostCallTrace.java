package com.tm.monitoring.calls;

import com.tm.qos.SignalHistory;

/**
 * Post-call stage that also collects signal history after the call ends.
 */
public class PostCallTrace extends CallPhaseTrace {

    private SignalHistory samples = new SignalHistory();

    public PostCallTrace(long rxBytes, long txBytes, CallCellRecord initCellRecord,
                         int initNetworkType, String signalInfo, StringBuilder wifiInfo, int wifiState) {
        super(rxBytes, txBytes, initCellRecord, initNetworkType, signalInfo,
                wifiInfo, wifiState);
    }

    public SignalHistory getSamples() {
        return samples;
    }

    /**
     * The order is start fields, then signal history, then end fields.
     */
    public void dumpDetails(StringBuilder sb) {
        super.appendTo(sb,"start");
        sb.append("STt{" + samples.dump() + "}");
        super.appendTo(sb,"end");
    }
}
