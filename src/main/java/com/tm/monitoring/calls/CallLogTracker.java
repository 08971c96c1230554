package com.tm.monitoring.calls;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.tm.config.PermissionChecker;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.ServerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the phone's call log after each call: hands the entry of a call to its ticket, and once
 * PhoneNumberClassifierTask has classified the new entries, sends them as CLT{..} and books them
 * as call CDRs. Only entries after the last append are read, and that cutoff is kept in
 * preferences, so an entry is reported and booked once, also across a restart.
 */
public class CallLogTracker {

    private static CallLogTracker instance = null;
    private static final Object instanceLock = new Object();

    private boolean active = false;

    /**
     * Cutoff of the last append, and the newest entry read so far (at least the cutoff).
     */
    private long lastAppendTime;
    private long lastReadTime;
    private String lastNumberHash = null;

    /**
     * Entries read and not yet appended, keyed by their call log id.
     */
    private HashMap<Long, CallLogEntry> entries = new HashMap<>();

    /**
     * Call CDRs booked since the last reset: per day start, type and direction.
     */
    private List<CdrRecord> records = new ArrayList<>();

    private CallLogTracker() {
        long tsLastAppend = PrefStore.getLastCallLogAppend();
        // As in RilLogTrace: without a stored cutoff, older call log entries are ignored.
        if (tsLastAppend == -1)
            tsLastAppend = System.currentTimeMillis();
        lastAppendTime = tsLastAppend;
        lastReadTime = tsLastAppend;
    }

    public static CallLogTracker getInstance() {
        if (instance != null)
            return instance;

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new CallLogTracker();
            }
        }

        return instance;
    }

    /**
     * The call log is read only while active and with the read-call-log permission.
     */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reads the new call log entries and returns the one that started closest to startTime, at
     * most 10 s away, or null.
     */
    public synchronized CallLogEntry getEntry(long startTime) {
        readNewEntries();

        CallLogEntry result = null;
        long bestDistance = TimeUnit.SECONDS.toMillis(10);
        for (CallLogEntry entry : entries.values()) {
            long distance = Math.abs(entry.getStartTime() - startTime);
            if (distance <= bestDistance) {
                bestDistance = distance;
                result = entry;
            }
        }
        return result;
    }

    private void readNewEntries() {
        Context context = CoreMediator.getContext();
        if (!active || context == null || !PermissionChecker.hasReadCallLogPermission())
            return;

        HashMap<Long, CallLogEntry> newEntries = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                            CallLog.Calls.TYPE, CallLog.Calls.NUMBER},
                    CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(lastReadTime)},
                    CallLog.Calls.DATE + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long date = cursor.getLong(1);
                    int duration = cursor.getInt(2);
                    int type = cursor.getInt(3);
                    String number = cursor.getString(4);

                    CallLogEntry entry = new CallLogEntry(date, duration, type, hashNumber(number), number);
                    String hash = entry.getNumberHash();
                    entry.setSameMsisdn(hash != null && hash.equals(lastNumberHash));
                    lastNumberHash = hash;

                    entries.put(id, entry);
                    newEntries.put(id, entry);
                    lastReadTime = Math.max(lastReadTime, date);
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (!newEntries.isEmpty()) {
            new PhoneNumberClassifierTask().execute(newEntries);
        }
    }

    /**
     * The same hash as CallManager gives the number of a call: the last six digits, as hex.
     */
    private static String hashNumber(String number) {
        if (number == null || number.length() == 0)
            return null;
        String hashIn = number.substring(Math.max(0, number.length() - 6));
        return Long.toHexString(ServerHelper.hashToLong(hashIn));
    }

    /**
     * Books an answered incoming (direction 1) or an outgoing call (direction 2) as one call and
     * its seconds: types 0 and 1, or 11 and 12 in roaming (see CallHelper.accumulate).
     */
    private void book(CallLogEntry entry) {
        int direction = entry.getCallType();
        if (direction != CallLog.Calls.INCOMING_TYPE && direction != CallLog.Calls.OUTGOING_TYPE)
            return;

        boolean roaming = CoreMediator.isRoaming();
        long day = DateUtil.startOfDay(entry.getStartTime());
        addToRecord(day, roaming ? 11 : 0, direction, 1);
        addToRecord(day, roaming ? 12 : 1, direction, entry.getDurationSeconds());
    }

    private void addToRecord(long day, int type, int direction, int value) {
        for (CdrRecord record : records) {
            if (record.getTimestamp() == day && record.getType() == type
                    && record.getDirection() == direction) {
                record.setValue(record.getValue() + value);
                record.setRoundedDuration(0);
                return;
            }
        }
        CdrRecord record = new CdrRecord();
        record.setTimestamp(day);
        record.setType(type);
        record.setDirection(direction);
        record.setValue(value);
        records.add(record);
    }

    /**
     * The call CDRs booked since the last reset.
     */
    public synchronized CdrRecord[] getRecords() {
        return records.toArray(new CdrRecord[records.size()]);
    }

    /**
     * Takes stored CDRs back, e.g. those DataHelper.loadCallCdrs gives after a restart.
     */
    public synchronized void setRecords(CdrRecord[] stored) {
        records.clear();
        if (stored != null) {
            for (CdrRecord record : stored) {
                records.add(record);
            }
        }
    }

    public synchronized void reset() {
        records.clear();
    }

    /**
     * Sends the given (classified) entries as CLT{..} under CallManager's message name, books them
     * and moves the cutoff past them.
     */
    public synchronized void appendToMessage(HashMap<Long, CallLogEntry> idsAndCLEs) {
        StringBuilder sb = new StringBuilder();
        sb.append("CLT{");
        long newest = lastAppendTime;
        for (Long id : idsAndCLEs.keySet()) {
            CallLogEntry entry = idsAndCLEs.get(id);
            if (entry != null) {
                entry.appendTo(sb);
                book(entry);
                newest = Math.max(newest, entry.getStartTime());
            }
            entries.remove(id);
        }
        sb.append("}");

        if (CoreMediator.getConfig().isTracingEnabled()) {
            CoreMediator.getInstance().sendData("CaTv2", sb.toString());
        }

        lastAppendTime = newest;
        PrefStore.setLastCallLogAppend(newest);
    }

    public synchronized void logState(String tag) {
        Logger.verbose(tag, "CallLogTracker active: " + active + " entries: " + entries.size()
                + " cdrs: " + records.size());
        for (CallLogEntry entry : entries.values()) {
            entry.logDetails(tag);
        }
    }
}
