package com.tm.tracing;

import android.util.SparseArray;

/**
 * Foreground use of one app: per time slot, the number of sessions and the seconds spent.
 */
public class AppUsageTrace {

    private final String processName;
    private final SparseArray<UsageSlot> slots = new SparseArray<UsageSlot>();

    public AppUsageTrace(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * @return the slots keyed by their start
     */
    public SparseArray<UsageSlot> getSlots() {
        return slots;
    }

    /**
     * Sets the slot starting at start, replacing a slot already held there.
     */
    public void putSlot(int start, int duration, int visits) {
        UsageSlot slot = new UsageSlot();
        slot.seconds = duration;
        slot.sessions = visits;
        slots.put(start, slot);
    }

    public static class UsageSlot {
        public int sessions = 0;
        public int seconds = 0;
    }
}
