package com.tm.tracing;

import com.lanberio.util.DateUtil;

/**
 * One entry of the data connection state trace. DataConnectionTrace fills the fields in a fixed
 * order; toString and formatEntry keep that order.
 */
public class TraceRecord {

    private long timestamp;
    private int networkType;
    private int signalStrength;
    private int dataState;
    private int batteryLevel;
    private String operator;
    private int connectionState;
    private boolean charging;
    private int roaming;
    private int serviceState;
    private int count;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setDataState(int dataState) {
        this.dataState = dataState;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setRoaming(int roaming) {
        this.roaming = roaming;
    }

    public void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The eleven fields separated by "|", charging as 1 or 0, and the record closed by "/", as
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
        builder.append("|").append(networkType);
        builder.append("|").append(signalStrength);
        builder.append("|").append(dataState);
        builder.append("|").append(batteryLevel);
        builder.append("|").append(operator);
        builder.append("|").append(connectionState);
        builder.append("|").append(charging ? 1 : 0);
        builder.append("|").append(roaming);
        builder.append("|").append(serviceState);
        builder.append("|").append(count);
        return builder;
    }
}
