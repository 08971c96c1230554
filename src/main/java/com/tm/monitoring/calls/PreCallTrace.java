package com.tm.monitoring.calls;

/**
 * Stage before the call is set up, holding the source id used as a fallback number.
 */
public class PreCallTrace extends CallPhaseTrace {

    private String sourceId;

    public PreCallTrace(long startTimestamp, long referenceTime, CallCellRecord initCellRecord,
                        String sourceId, int initNetworkType, String networkClass, StringBuilder wifiInfo,
                        int roaming) {
        super(startTimestamp, referenceTime, initCellRecord, initNetworkType, networkClass,
                wifiInfo, roaming);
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
