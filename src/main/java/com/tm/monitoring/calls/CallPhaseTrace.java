/*
 * Holds the values of one call phase, taken once when the phase starts and, for the end fields,
 * when it closes. The constructor copies each start value into its end field, so unless the end
 * setters are called, the end section repeats the start values; only endWifi starts as null.
 * Timestamps stay -1 until set. appendTo writes either the start or the end section as tagged
 * text, and phase subclasses add to it.
 */
package com.tm.monitoring.calls;

import com.lanberio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the data which is collected from the start to the end
 * of one call phase.
 */
public class CallPhaseTrace {
    protected long startTimestamp;
    protected long endTimestamp;

    protected long rxBytesStart;
    protected long rxBytesEnd;
    protected long txBytesStart;
    protected long txBytesEnd;

    protected String startInfo;
    protected String endInfo;
    protected int startNetworkType;
    protected int endNetworkType;

    protected StringBuilder startWifi;
    protected StringBuilder endWifi;
    protected int wifiState;

    /**
     * Cell records in arrival order; the first one is the record given to the constructor, when it
     * is not null.
     */
    protected ArrayList<CallCellRecord> cellRecords = new ArrayList<CallCellRecord>();

    /**
     * List of connection times
     */
    protected List<Long> connectionTimes;

    protected boolean roaming;

    /**
     * Constructor filling up all initial call information
     * @param rxBytes
     * @param txBytes
     * @param cellRecord
     * @param networkType
     * @param signalInformation
     * @param wifi
     * @param wifiState
     */
    public CallPhaseTrace(long rxBytes, long txBytes, CallCellRecord cellRecord, int networkType, String signalInformation, StringBuilder wifi, int wifiState) {

        if (cellRecord != null)
            cellRecords.add(cellRecord);
        startTimestamp = -1;
        endTimestamp = -1;

        rxBytesStart = rxBytes;
        rxBytesEnd = rxBytesStart;
        txBytesStart = txBytes;
        txBytesEnd = txBytesStart;

        startInfo = signalInformation;
        endInfo = signalInformation;

        startNetworkType = networkType;
        endNetworkType = networkType;

        startWifi = wifi;
        endWifi = null;

        this.wifiState = wifiState;

        connectionTimes = new ArrayList<Long>();
        roaming = false;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long timestamp) {

        startTimestamp = timestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long timestamp) {
        endTimestamp = timestamp;
    }

    /**
     * Rounds to the nearest second: start 1000 and end 62499 give 61.499, so 61; with both
     * timestamps unset at -1 the result is 0.
     */
    public int getDurationSeconds() {
        return Math.round((endTimestamp - startTimestamp) / 1000f);
    }

    public long getRxBytesStart() {
        return rxBytesStart;
    }

    public void setRxBytesEnd(long rxBytes) {
        rxBytesEnd = rxBytes;
    }

    public long getTxBytesStart() {
        return txBytesStart;
    }

    public void setTxBytesEnd(long txBytes) {
        txBytesEnd = txBytes;
    }

    public String getStartInfo() {
        return startInfo;
    }

    public void setEndInfo(String signalInformation) {
        endInfo = signalInformation;
    }

    public int getStartNetworkType() {
        return startNetworkType;
    }

    public void setEndNetworkType(int networkType) {
        endNetworkType = networkType;
    }

    public StringBuilder getStartWifi() {
        return startWifi;
    }

    public void setEndWifi(StringBuilder wifi) {
        endWifi = wifi;
    }

    public void addCellRecord(CallCellRecord cellRecord) {
        cellRecords.add(cellRecord);
    }

    /**
     * The value is unboxed into a new Long, so a null argument throws NullPointerException.
     */
    public void addConnectionTime(Long connectionTime) {
        connectionTimes.add(new Long(connectionTime.longValue()));
    }

    /**
     * Writes the start section for "start" and the end section for "end"; any other value appends
     * nothing.
     */
    protected void appendTo(StringBuilder sb, String phase) {
        if (phase.equals("start")) {
            // Startzeit
            sb.append("Ts{" + DateUtil.formatTimestamp(startTimestamp) + "}");

            // RX- und TX-Bytes Start
            sb.append("RBs{" + rxBytesStart + "}");
            sb.append("TBs{" + txBytesStart + "}");

            if (startInfo != null) {
                sb.append(startInfo);
            }

            sb.append("STs{" + startNetworkType + "}");

            if (startWifi != null) {
                sb.append("Ws{" + startWifi + "}");
            }

            sb.append("WS{" + wifiState + "}");

            // Cell records, connection times and roaming are written only in the start section, so
            // they appear once per phase.
            for (CallCellRecord ccr : cellRecords) {
                ccr.appendTo(sb);
            }

            // connection times
            if (connectionTimes.size() > 0) {
                // Each time is followed by "|", so two times give "CCT{a|b|}".
                sb.append("CCT{");
                for (Long conn : connectionTimes) {
                    sb.append(DateUtil.formatTimestamp(conn.longValue()) + "|");
                }
                sb.append("}");
            }

            // Roaming
            sb.append("MRAB{" + (roaming ? "1" : "0") + "}");
        } else if (phase.equals("end")) {
            sb.append("Te{" + DateUtil.formatTimestamp(endTimestamp) + "}");

            // RX- und TX-Bytes Ende
            sb.append("RBe{" + rxBytesEnd + "}");
            sb.append("TBe{" + txBytesEnd + "}");

            if (endInfo != null) {
                sb.append(endInfo);
            }

            sb.append("STe{" + endNetworkType + "}");

            // We{} appears only after setEndWifi has been called with a value.
            if (endWifi != null) {
                sb.append("We{" + endWifi + "}");
            }
        }
    }
}
