/*
 * Keeps the last 120 signal samples in a ring buffer and renders a thinned selection of at most 30
 * of them as text. record keeps samples at least 1000 ms apart and overwrites the oldest slot once
 * the list is full; dump asks selectRecentIndices for indices from newest to oldest and prints
 * them in reverse, as v{1} followed by i{time} and the SignalInfo report of each.
 */
package com.tm.qos;

import com.tm.signal.SignalInfo;
import com.lanberio.util.ByteCipher;

import java.util.ArrayList;
import java.util.List;

public class SignalLog {

    private int           writeIndex;
    private boolean       wrapped;
    private final int     capacity      = 120;
    /**
     * Upper bound on how many samples selectRecentIndices returns and dump prints.
     */
    private final int     recentLimit   = 30;
    protected List<SignalSample> samples       = new ArrayList<SignalSample>(capacity);

    public SignalLog() {
        writeIndex = 0;
        wrapped = false;
    }

    /**
     * Provide a signal sample to log.
     *
     * @param signal Signal information sample
     */
    public void record(final long timestamp, final SignalInfo signal, int signalLevel) {

        if (samples == null) {
            return;
        }

        // A sample earlier than, or within 1000 ms after, the one just written is dropped; at
        // writeIndex 0 no check is made.
        if ((writeIndex > 0) && (timestamp - samples.get(writeIndex - 1).getTimestamp() < 1000)) {
            return;
        }

        SignalSample entry = new SignalSample(timestamp, signal, signalLevel);

        // once the buffer has wrapped, the oldest entry is overwritten
        if (wrapped) {
            samples.set(writeIndex, entry);
        } else {
            // Before the first wrap writeIndex equals the list size, so add appends at the end.
            samples.add(writeIndex, entry);
        }
        writeIndex++;

        if (writeIndex == capacity) {
            writeIndex = 0;
            wrapped = true;
        }
    }

    public String dump() {

        ArrayList<Integer> recentSamples = selectRecentIndices();

        final StringBuilder buffer = new StringBuilder();

        buffer.append("v{1}");

        // Walks the newest-first index list backwards so the oldest chosen sample is printed
        // first.
        for (int i = recentSamples.size(); i > 0; i--) {
            appendSample(buffer, samples.get(recentSamples.get(i - 1).intValue()));
        }

        return buffer.toString();
    }

    /**
     * Walks backwards from the newest sample: the 10 newest samples are always taken, older ones only
     * if they are at least 5 seconds apart from the last taken sample.
     */
    private ArrayList<Integer> selectRecentIndices() {

        final ArrayList<Integer> recentSamples = new ArrayList<Integer>(recentLimit);

        Long timestamp = new Long(0);
        int index = writeIndex;

        for (int i = 0; i < capacity; i++) {

            // At slot 0 the walk continues from the last slot when the buffer has wrapped, and
            // ends when it has not, since older slots are empty.
            if (index <= 0) {
                if (wrapped) {
                    index = capacity;
                } else {
                    break;
                }
            }

            index--;

            if (i < 10) {
                recentSamples.add(Integer.valueOf(index));
                timestamp = new Long(samples.get(index).getTimestamp());
            } else {
                long entryTimestamp = samples.get(index).getTimestamp();
                // Example: one sample per second with the newest at 200 s gives 200 down to 191,
                // then 186, 181 and so on down to 91, which makes 30.
                if ((timestamp.longValue() - entryTimestamp) >= 5000L) {
                    recentSamples.add(Integer.valueOf(index));
                    timestamp = new Long(samples.get(index).getTimestamp());
                }
            }

            if (recentSamples.size() == recentLimit) {
                break;
            }
        }

        return recentSamples;
    }

    private void appendSample(final StringBuilder buffer, final SignalSample sample) {

        final SignalInfo inf = sample.getSignalInfo();
        // A sample with no SignalInfo adds nothing, not even its time.
        if (inf != null) {
            final CharSequence signalInformation = inf.toReportString();
            buffer.append("i{" + ByteCipher.formatTime(sample.getTimestamp(), false) + "}");
            buffer.append(signalInformation);
        }
    }

    private class SignalSample {

        private long                timestamp;
        private SignalInfo          signalInfo;
        private int                signalLevel;

        public SignalSample(final long timestamp, final SignalInfo signalInfo, final int signalLevel) {
            this.timestamp = timestamp;
            this.signalInfo = signalInfo;
            this.signalLevel = signalLevel;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public SignalInfo getSignalInfo() {
            return signalInfo;
        }
    }
}
