package com.tm.signal;

import com.lanberio.util.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Time spent at each signal level (dBm), with a verdict on whether the values look like a usable
 * signal source.
 */
public class SignalLevelExposure {

    /** exposure needed before a verdict, in seconds */
    private static final long MIN_EXPOSURE = 600;
    /** exposure after which a level that never changes marks the source unusable, in seconds */
    private static final long STUCK_EXPOSURE = 3600;

    private final TreeMap<Integer, Long> exposure = new TreeMap<>();
    private long totalSeconds = 0;
    private long lastTime = 0;

    /**
     * @param level   signal level in dBm
     * @param seconds time spent at the level (or stored count)
     * @param time    time of the sample, 0 when unknown
     */
    public void addSample(int level, int seconds, long time) {
        if (seconds <= 0) {
            return;
        }

        Long sum = exposure.get(level);
        exposure.put(level, (sum == null) ? seconds : sum + seconds);
        totalSeconds += seconds;

        if (time > 0) {
            lastTime = time;
        }
    }

    /**
     * A plausible level lies between -150 and 0 dBm; 99 and other values mean no or a broken
     * reading.
     */
    private static boolean isValid(int level) {
        return level > -150 && level < 0;
    }

    /**
     * @return 1 usable (the valid level varies), 0 unusable (one level only over an hour), 5
     * unusable for good (no valid level at all), 2 not enough exposure yet, 3 undecided
     */
    public int getState() {
        if (totalSeconds < MIN_EXPOSURE) {
            return 2;
        }

        int validLevels = 0;
        for (Integer level : exposure.keySet()) {
            if (isValid(level)) {
                validLevels++;
            }
        }

        if (validLevels == 0) {
            return 5;
        } else if (validLevels >= 3) {
            return 1;
        } else if (validLevels == 1 && totalSeconds >= STUCK_EXPOSURE) {
            return 0;
        }
        return 3;
    }

    /**
     * Writes {level|seconds} per level, lowest level first.
     */
    public void appendTo(StringBuilder builder) {
        for (Map.Entry<Integer, Long> entry : exposure.entrySet()) {
            builder.append("{").append(entry.getKey()).append("|").append(entry.getValue()).append("}");
        }
    }

    public void dump(String tag) {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        Logger.verbose(tag, "exposure " + totalSeconds + " s, last " + lastTime + ": " + builder);
    }
}
