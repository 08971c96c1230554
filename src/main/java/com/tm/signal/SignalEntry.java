package com.tm.signal;

/**
 * One row of the signal strength table: the seconds (count) spent at one signal value on one
 * connection type, stored under the time of the batch it was saved with.
 */
public class SignalEntry {

    private final long timestamp;
    private final int connectionType;
    private final int signalStrength;
    private final int count;

    public SignalEntry(long timestamp, int connectionType, int signalStrength, int count) {
        this.timestamp = timestamp;
        this.connectionType = connectionType;
        this.signalStrength = signalStrength;
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return 1 mobile GSM, 2 mobile LTE, 3 wifi GSM, 4 wifi LTE, 0 off
     */
    public int getConnectionType() {
        return connectionType;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return timestamp + "|" + connectionType + "|" + signalStrength + "|" + count;
    }
}
