package com.tm.signal;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DataHelper;
import com.lanberio.util.IDBSerialization;
import com.lanberio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Seconds spent per signal value and connection type ("mobile GSM", "mobile LTE", "wifi GSM",
 * "wifi LTE", "off"). What was added since the last save is written to the SignalStrength table
 * as one batch, all rows under the time of the save.
 */
public class SignalStrengthTrace implements IDBSerialization {

    private static SignalStrengthTrace instance = null;

    /** seconds per connection type and signal value, since the last save */
    private HashMap<Integer, HashMap<Integer, Integer>> pending = new HashMap<>();
    private List<SignalEntry> snapshot = null;

    public static synchronized SignalStrengthTrace getInstance() {
        if (instance == null) {
            instance = new SignalStrengthTrace();
        }
        return instance;
    }

    /**
     * The connection type ids of the SignalStrength table; anything else is "off".
     */
    private static int toConnectionType(String subtype) {
        if ("mobile GSM".equals(subtype)) {
            return 1;
        } else if ("mobile LTE".equals(subtype)) {
            return 2;
        } else if ("wifi GSM".equals(subtype)) {
            return 3;
        } else if ("wifi LTE".equals(subtype)) {
            return 4;
        }
        return 0;
    }

    /**
     * Adds the seconds spent at the signal value on the subtype. Non-positive durations are
     * ignored.
     */
    public synchronized void addSample(String subtype, int seconds, int signal) {
        if (seconds > 0) {
            addSeconds(toConnectionType(subtype), seconds, signal);
        }
    }

    private void addSeconds(int connectionType, int seconds, int signal) {
        HashMap<Integer, Integer> values = pending.get(connectionType);

        if (values == null) {
            values = new HashMap<>();
            pending.put(connectionType, values);
        }

        Integer sum = values.get(signal);
        values.put(signal, (sum == null) ? seconds : sum + seconds);
    }

    /**
     * Drops the collected and the stored values.
     */
    public synchronized void clear() {
        pending.clear();
        snapshot = null;

        DataHelper dataHelper = CoreMediator.getDataHelper();
        if (dataHelper != null) {
            try {
                dataHelper.deleteSignalStrengthBefore(Long.MAX_VALUE);
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }
    }

    /**
     * Takes what was collected since the last save as the batch to write. Ready only when there
     * is something to write.
     */
    @Override
    public synchronized boolean isReady() {
        if (pending.isEmpty()) {
            return false;
        }

        long now = System.currentTimeMillis();
        snapshot = new ArrayList<>();

        for (Map.Entry<Integer, HashMap<Integer, Integer>> type : pending.entrySet()) {
            for (Map.Entry<Integer, Integer> value : type.getValue().entrySet()) {
                snapshot.add(new SignalEntry(now, type.getKey(), value.getKey(), value.getValue()));
            }
        }

        pending = new HashMap<>();
        return true;
    }

    @Override
    public void serialize(DataHelper dataHelper) {
        List<SignalEntry> batch;

        synchronized (this) {
            batch = snapshot;
            snapshot = null;
        }

        if (batch != null) {
            dataHelper.saveSignalEntries(batch);
            Logger.verbose("RO.SignalStrength", "Stored " + batch.size() + " signal entries");
        }
    }

    /**
     * The batch goes back to the collected values, to be written with the next save.
     */
    @Override
    public synchronized void cancel() {
        if (snapshot != null) {
            for (SignalEntry entry : snapshot) {
                addSeconds(entry.getConnectionType(), entry.getCount(), entry.getSignalStrength());
            }
            snapshot = null;
        }
    }
}
