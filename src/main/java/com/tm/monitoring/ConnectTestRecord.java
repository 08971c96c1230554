package com.tm.monitoring;

import com.lanberio.util.CellSnapshot;

/**
 * One connection test as DataHelper stores it: when, on which network and cell, where, with which
 * signal, how long the request took and how it ended (HTTP response code, error code).
 */
public class ConnectTestRecord {

    private final long timestamp;
    private final String networkOperator;
    private final int networkType;
    private final CellSnapshot cell;
    private final int location;
    private final int signal;
    private final long delay;
    private final int responseCode;
    private final int errorCode;

    public ConnectTestRecord(long timestamp, String networkOperator, int networkType, CellSnapshot cell,
                             int location, int signal, long delay, int responseCode, int errorCode) {
        this.timestamp = timestamp;
        this.networkOperator = networkOperator;
        this.networkType = networkType;
        this.cell = cell;
        this.location = location;
        this.signal = signal;
        this.delay = delay;
        this.responseCode = responseCode;
        this.errorCode = errorCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public int getNetworkType() {
        return networkType;
    }

    public CellSnapshot getCell() {
        return cell;
    }

    public int getLocation() {
        return location;
    }

    public int getSignal() {
        return signal;
    }

    public long getDelay() {
        return delay;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
