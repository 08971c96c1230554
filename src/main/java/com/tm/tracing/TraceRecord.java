package com.tm.tracing;

import com.lanberio.util.DateUtil;

/**
 * One entry of the data connection state trace. DataConnectionTrace fills the fields in a fixed
 * order; toString and formatEntry keep that order.
 */
public class TraceRecord {

    private long timestamp;
    private int connectionState;
    private int mobileDataState;
    private int initialEntry;
    private int networkOperator;
    private String cellInfo;
    private int networkType;
    private boolean monitoringActive;
    private int signalStrength;
    private int serviceState;
    private int airplaneMode;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setMobileDataState(int mobileDataState) {
        this.mobileDataState = mobileDataState;
    }

    public void setInitialEntry(int initialEntry) {
        this.initialEntry = initialEntry;
    }

    public void setNetworkOperator(int networkOperator) {
        this.networkOperator = networkOperator;
    }

    public void setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setMonitoringActive(boolean monitoringActive) {
        this.monitoringActive = monitoringActive;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }

    public void setAirplaneMode(int airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    /**
     * The eleven fields separated by "|", monitoringActive as 1 or 0, and the record closed by "/", as
     * DataConnectionTrace restores it.
     */
    @Override
    public String toString() {
        return appendFields(new StringBuilder(), String.valueOf(timestamp)).append("/").toString();
    }

    /**
     * The report entry e{time|...}, with the time in the report's timestamp format.
     */
    public CharSequence formatEntry() {
        return appendFields(new StringBuilder("e{"), DateUtil.formatTimestamp(timestamp)).append("}");
    }

    private StringBuilder appendFields(StringBuilder builder, String time) {
        builder.append(time);
        builder.append("|").append(connectionState);
        builder.append("|").append(mobileDataState);
        builder.append("|").append(initialEntry);
        builder.append("|").append(networkOperator);
        builder.append("|").append(cellInfo);
        builder.append("|").append(networkType);
        builder.append("|").append(monitoringActive ? 1 : 0);
        builder.append("|").append(signalStrength);
        builder.append("|").append(serviceState);
        builder.append("|").append(airplaneMode);
        return builder;
    }
}
