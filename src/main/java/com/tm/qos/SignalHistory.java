/*
 * Keeps the last 100 signal-strength readings in a ring buffer and renders them as text. record
 * drops a reading less than 1000 ms after the previously written one and, once the list is full,
 * overwrites the oldest slot; dump writes v{1} and then ss{time|value} per stored reading in list
 * order.
 */
package com.tm.qos;

import com.lanberio.util.ByteCipher;

import java.util.ArrayList;
import java.util.List;

public class SignalHistory  {

    private int          writeIndex;
    private boolean      wrapped;
    private final int    capacity     = 100;
    protected List<Sample> samples      = new ArrayList<Sample>(capacity);

    public SignalHistory() {
        writeIndex = 0;
        wrapped = false;
    }

 
    public void record(final long timestamp, final int signalStrength) {

        if (samples == null) {
            return;
        }

        // Only checked when writeIndex is above 0, so the reading written to slot 0 after a wrap
        // is not spaced against the last one.
        if ((writeIndex > 0) && (timestamp - samples.get(writeIndex - 1).getTimestamp() < 1000)) {
            return;
        }

        Sample entry = new Sample(timestamp, signalStrength);

        // once the buffer has wrapped, the oldest entry is overwritten
        if (wrapped) {
            samples.set(writeIndex, entry);
        } else {
            samples.add(writeIndex, entry);
        }
        writeIndex++;

        if (writeIndex == capacity) {
            writeIndex = 0;
            wrapped = true;
        }
    }

    public String dump() {

        final StringBuilder buffer = new StringBuilder();

        buffer.append("v{1}");

        // List order is oldest first only before the first wrap: after 130 readings, slots 0 to 29
        // hold readings 101 to 130 and print before 31 to 100.
        for (Sample sample : samples) {
            appendSample(buffer, sample);
        }

        return buffer.toString();
    }

    private void appendSample(final StringBuilder buffer, final Sample sample) {
        buffer.append("ss{" + ByteCipher.formatTime(sample.getTimestamp(), false) + "|" + sample.getValue() + "}");
    }

    private class Sample {

        private long                timestamp;
        private int          value;

        public Sample(final long timestamp, final int value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getValue() {
            return value;
        }
    }
}
