package com.tm.monitoring.calls;

/**
 * Stage before the call is set up, holding the source id used as a fallback number.
 */
public class PreCallTrace extends CallPhaseTrace {

    private String sourceId;

    public PreCallTrace(long rxBytes, long txBytes, CallCellRecord initCellRecord,
                        String sourceId, int initNetworkType, String signalInfo, StringBuilder wifiInfo,
                        int wifiState) {
        super(rxBytes, txBytes, initCellRecord, initNetworkType, signalInfo,
                wifiInfo, wifiState);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Only the start section is written. The end fields that CallTrace fills in are not dumped
     * here.
     */
    public void dumpDetails(StringBuilder sb) {
        super.appendTo(sb,"start");
    }
}
