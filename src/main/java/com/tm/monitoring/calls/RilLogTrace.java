/*
 * Collects call-event timestamps from radio log text into four maps keyed by epoch milliseconds:
 * alerting, connect, disconnect cause and fail cause. Depending on mode, getRilLog either runs
 * riLogCommand and scans its output for marker substrings, or fetches a JSON object of four string
 * arrays. Both paths hand processLines a four-element list in alerting, connect, disconnect, fail
 * order. Lines stamped before lastAppendTime are dropped, so only events since the last appendLog
 * are kept. getEntries reads the maps for a time window, while appendLog serializes and empties
 * them and persists the new cut-off.
 */
package com.tm.monitoring.calls;

import android.content.Context;
import android.util.Base64;

import com.lorlavio.check.CompanionCheck;
import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RilLogTrace {

    private static final String LOG_TAG = "MS_CALL_RIL_LOG_TRACE";

    /**
     * Values accepted by setMode; with any other mode getRilLog reads nothing and returns null.
     */
    private static final int MODE_RIL_LOG_RETRIEVE_LOCAL = 1;
    private static final int MODE_RIL_LOG_RETRIEVE_REMOTE = 2;

    /**
     * Shell command run both here and by CallProbeTask; it is Base64-decoded once at class load.
     */
    public static final String riLogCommand = new String(Base64.decode(new byte[]{98, 71, 57, 110, 89, 50, 70, 48, 73, 67, 49,
            50, 73, 72, 82, 112, 98, 87, 85, 103, 76, 87, 81, 103, 76, 87, 73, 103, 99, 109, 70, 107, 97, 87, 56, 61},
            2 /*NO_WRAP*/));

    /**
     * Cut-off for new entries: every process*Lines method skips timestamps earlier than this. It
     * starts at the persisted append time and advances in appendLog.
     */
    protected long lastAppendTime;
    protected long lastAlertingTime;
    protected long lastConnectTime;
    protected long lastDisconnectTime;
    protected long lastFailTime;

    private static RilLogTrace instance = null;
    private static final Object instanceLock = new Object();

    private int mode;

    /**
     * Matches a leading MM-DD HH:MM:SS.mmm stamp; groups 1 to 6 are month, day, hour, minute,
     * second and milliseconds. MULTILINE lets ^ match at any line start.
     */
    private Pattern timestampPattern = Pattern.compile("^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+", Pattern.MULTILINE);

    /**
     * Each map is keyed by event time in ms; the two cause maps hold extracted cause text, while
     * the alerting and connect maps hold the time again as a string.
     */
    private HashMap<Long, String> alertingTimes = new HashMap<>();
    private HashMap<Long, String> connectTimes = new HashMap<>();
    private HashMap<Long, String> disconnectCauses = new HashMap<>();
    private HashMap<Long, String> failCauses = new HashMap<>();

    /**
     * Indexes the four maps by the TYPE_ constants so getEntries, clear and dumpEntries can loop
     * over them.
     */
    private HashMap<Integer, HashMap<Long, String>> entriesByType;

    /**
     * With no persisted append time (-1) the cut-off starts at now, so log lines written before
     * first use are ignored.
     */
    private RilLogTrace() {
        long tsLastAppend = PrefStore.getLastRilLogAppend();
        if (tsLastAppend == -1)
            tsLastAppend = System.currentTimeMillis();
        Logger.verbose(LOG_TAG, "RilLogTrace instantiated with timestamp: " + TimeFormat.format(tsLastAppend));
        lastAppendTime = tsLastAppend;
        lastAlertingTime = tsLastAppend;
        lastConnectTime = tsLastAppend;
        lastDisconnectTime = tsLastAppend;
        lastFailTime = tsLastAppend;

        entriesByType = new HashMap<>(4);
        entriesByType.put(TYPE_ALERTS, alertingTimes);
        entriesByType.put(TYPE_CONNECTS, connectTimes);
        entriesByType.put(TYPE_DISCONNECTS, disconnectCauses);
        entriesByType.put(TYPE_FAILS, failCauses);
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check under the
     * lock keeps racing first callers from building two instances.
     */
    public static RilLogTrace getInstance() {
        if (instance != null)
            return instance;

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RilLogTrace();
            }
        }

        return instance;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Remote mode returns the fetched JSON text after processing it; local mode processes the
     * command output but returns null, as does any other mode.
     */
    public String getRilLog() {
        if (mode == MODE_RIL_LOG_RETRIEVE_REMOTE) {
            return readCachedLog();
        } else if (mode == MODE_RIL_LOG_RETRIEVE_LOCAL) {
            readRilLog();
        }

        return null;
    }

    /**
     * Positions are fixed: index 0 alerting, 1 connect, 2 disconnect, 3 fail. A list of any other
     * size is ignored.
     */
    private void processLines(ArrayList<ArrayList<String>> lines) {
        //parse lines here
        if (lines == null || lines.size() != 4)
            return;
        processAlertingLines(lines.get(0));
        processConnectLines(lines.get(1));
        processDisconnectLines(lines.get(2));
        processFailLines(lines.get(3));
    }

    /**
     * Does nothing unless the config enables RIL logging. The whole command output is held in
     * memory before the lines are split out by marker; lists filled before a failure are still
     * processed below.
     */
    private void readRilLog() {
        if (CoreMediator.getConfig().isRilLogEnabled()) {
            BufferedInputStream mLoggerInputStream = null;
            Process process = null;
            final byte[] buffer = new byte[100];
            int count;
            ByteArrayOutputStream bout = null;
            ArrayList<String> failLines = new ArrayList<>();
            ArrayList<String> disconnectLines = new ArrayList<>();
            ArrayList<String> connectLines = new ArrayList<>();
            ArrayList<String> alertingLines = new ArrayList<>();

            try {
                process = Runtime.getRuntime().exec(riLogCommand);

                mLoggerInputStream = new BufferedInputStream(process.getInputStream());

                bout = new ByteArrayOutputStream();
                // Read returns at least one byte or -1 for a non-empty buffer, so this runs until
                // the process closes its output.
                while ((count = mLoggerInputStream.read(buffer)) > 0) {
                    bout.write(buffer, 0, count);
                }
                // Decodes the bytes with the platform default charset.
                final String result = bout.toString();
                collectMatchingLines("< LAST_CALL_FAIL_CAUSE", result, failLines);
                collectMatchingLines("onDisconnect:", result, disconnectLines);
                collectMatchingLines("connectTime=", result, connectLines);
                collectMatchingLines(",ALERTING,", result, alertingLines);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is not an Exception, so it is wrapped to be counted like other
                // failures.
                CoreMediator.countException(new Exception(e.getMessage(), e.getCause()));
            } catch (Exception e) {
                CoreMediator.countException(e);
            } finally {
                try {
                    if (mLoggerInputStream != null) {
                        mLoggerInputStream.close();
                    }
                    if (bout != null) {
                        bout.close();
                    }
                    if (process != null) {
                        process.destroy();
                        process.getOutputStream().close();
                        process.getErrorStream().close();
                    }
                } catch (IOException e) {
                    //ignore exception
                }
            }
            // Order must match the index layout processLines expects.
            ArrayList<ArrayList<String>> lines = new ArrayList<>(4);
            lines.add(alertingLines);
            lines.add(connectLines);
            lines.add(disconnectLines);
            lines.add(failLines);
            processLines(lines);
        }
    }

    /**
     * Expects connect-time, call-fail-cause, disconnect-cause and alerting-time arrays.
     * getJSONArray throws if any is missing; the exception is counted, nothing is processed and
     * null is returned.
     */
    private String readCachedLog() {
        final Context ctx = CoreMediator.getContext();
        if (ctx != null) {
            try {
                String json = CompanionCheck.fetchRemoteValue(ctx);
                if (json != null) {
                    JSONObject jsonObject = new JSONObject(json);
                    ArrayList<String> connectLines = parseJsonArray(jsonObject.getJSONArray("connect-time"));
                    ArrayList<String> failLines = parseJsonArray(jsonObject.getJSONArray("call-fail-cause"));
                    ArrayList<String> disconnectLines = parseJsonArray(jsonObject.getJSONArray("disconnect-cause"));
                    ArrayList<String> alertingLines = parseJsonArray(jsonObject.getJSONArray("alerting-time"));
                    ArrayList<ArrayList<String>> lines = new ArrayList<>(4);
                    lines.add(alertingLines);
                    lines.add(connectLines);
                    lines.add(disconnectLines);
                    lines.add(failLines);
                    processLines(lines);

                    return json;
                }
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }

        return null;
    }

    /**
     * Entries that getString rejects are skipped, so the result can be shorter than the array.
     */
    private static ArrayList<String> parseJsonArray(JSONArray array) {
        if (array == null)
            return null;

        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                String entry = array.getString(i);
                result.add(entry);
            } catch (JSONException e) {
                //ignore exception
            }
        }
        return result;
    }

    /**
     * Appends every full line, without its newline, that contains substring. A hit needs a newline
     * both before and after it, so matches on the first line or an unterminated last line are
     * skipped. The search resumes one character past each hit, so a line containing substring
     * twice is added twice. Example: "b" in "x\nab\ncb\n" finds index 3, bounded by newlines at 1
     * and 4, giving "ab"; then index 6, bounded by 4 and 7, giving "cb".
     */
    static void collectMatchingLines(String substring, String superstring, List<String> lines) {
        if (lines == null || substring == null || superstring == null)
            return;

        int idxLast = 0;
        int idxFirst;
        int idxNewLineLast;
        int idxNewLineNext;
        try {
            while (true) {
                idxFirst = idxLast;
                idxLast = superstring.indexOf(substring, idxFirst);

                if (idxLast <= -1)
                    break;
                idxNewLineLast = superstring.lastIndexOf("\n", idxLast);
                idxNewLineNext = superstring.indexOf("\n", idxLast);
                if (idxNewLineLast <= -1 || idxNewLineNext <= -1 || idxNewLineLast >= idxNewLineNext) {
                    idxLast++;
                    continue;
                }
                lines.add(superstring.substring(idxNewLineLast + 1, idxNewLineNext));
                idxLast++;
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Keys of entriesByType; they match the list positions processLines uses.
     */
    public static final int TYPE_ALERTS = 0;
    public static final int TYPE_CONNECTS = 1;
    public static final int TYPE_DISCONNECTS = 2;
    public static final int TYPE_FAILS = 3;

    /**
     * Copies, without removing, every stored entry inside the widened window into a
     * RadioLinkEvents. Alert and connect times come from a HashSet, so their list order is not
     * sorted.
     */
    public RadioLinkEvents getEntries(long timestampStart, long timestampEnd) {

        ArrayList<Long> alerts = new ArrayList<>();
        ArrayList<Long> connects = new ArrayList<>();
        HashMap<Long, String> disconnects = new HashMap<>();
        HashMap<Long, String> fails = new HashMap<>();

        HashMap<Long, String> entries;
        Set<Long> matches;
        for (Integer type : entriesByType.keySet()) {
            entries = entriesByType.get(type);
            matches = filterByTime(entries, timestampStart, timestampEnd);

            switch (type) {
                case TYPE_ALERTS:
                    for (Long match : matches)
                        alerts.add(match);
                    break;
                case TYPE_CONNECTS:
                    for (Long match : matches)
                        connects.add(match);
                    break;
                case TYPE_DISCONNECTS:
                    for (Long match : matches)
                        disconnects.put(match, entries.get(match));
                    break;
                case TYPE_FAILS:
                    for (Long match : matches)
                        fails.put(match, entries.get(match));
                    break;
            }
        }

        return new RadioLinkEvents(alerts, connects, disconnects, fails);
    }

    /**
     * The window is widened to 2 s before start and 5 s after end, both ends inclusive. Example:
     * start 10000 and end 20000 keep keys 8000 through 25000.
     */
    private Set<Long> filterByTime(HashMap<Long, String> entries, long timestampStart, long timestampEnd) {
        Set<Long> result = new HashSet<>();
        final long marginBefore = TimeUnit.SECONDS.toMillis(2);
        final long marginAfter = TimeUnit.SECONDS.toMillis(5);
        long start;
        long end;
        for (Long key : entries.keySet()) {
            start = timestampStart - marginBefore;
            end = timestampEnd + marginAfter;
            if (start <= key && key <= end)
                result.add(key);
        }
        return result;
    }

    /**
     * Wraps the tokens from buildLogString in RLT{...}; since that empties the maps, each event is
     * appended at most once. The caller's time becomes the new cut-off in memory and in
     * preferences, where the constructor reads it back.
     */
    public void appendLog(StringBuilder sb, long time) {
        sb.append("RLT{" + buildLogString() + "}");

        //update timestamp here
        lastAppendTime = time;
        PrefStore.setLastRilLogAppend(time);
        Logger.verbose(LOG_TAG, "Update TimeStampLastRilLogAppend: " + TimeFormat.format(time));
    }

    /**
     * Emits rat{time} and rct{time} per alerting and connect entry, and rdc{time|cause} and
     * rfc{time|cause} per cause entry. Braces are removed from causes so they cannot end a token
     * early. Entries with a null cause are skipped but still cleared, and order within a type
     * follows HashMap iteration.
     */
    private String buildLogString() {
        StringBuilder sb = new StringBuilder();

        if (alertingTimes != null) {
            for (Long ts : alertingTimes.keySet()) {
                sb.append("rat{" + DateUtil.formatTimestamp(ts) + "}");
            }
            alertingTimes.clear();
        }

        if (connectTimes != null) {
            for (Long ts : connectTimes.keySet()) {
                sb.append("rct{" + DateUtil.formatTimestamp(ts) + "}");
            }
            connectTimes.clear();
        }

        if (disconnectCauses != null) {
            String cause;
            for (Long ts : disconnectCauses.keySet()) {
                cause = disconnectCauses.get(ts);
                if (cause != null)
                    sb.append("rdc{" + DateUtil.formatTimestamp(ts) + "|" + cause.replace("{", "").replace("}", "") + "}");
            }
            disconnectCauses.clear();
        }

        if (failCauses != null) {
            String cause;
            for (Long ts : failCauses.keySet()) {
                cause = failCauses.get(ts);
                if (cause != null)
                    sb.append("rfc{" + DateUtil.formatTimestamp(ts) + "|" + cause.replace("{", "").replace("}", "") + "}");
            }
            failCauses.clear();
        }

        return sb.toString();
    }

    /**
     * Empties all four maps, so the next call starts without the entries collected so far.
     */
    public void clear() {
        for (HashMap<Long, String> entries : entriesByType.values()) {
            entries.clear();
        }
    }

    /**
     * Keeps each line whose stamp parses and is not before lastAppendTime; two lines with the same
     * millisecond collapse into one key.
     */
    private void processAlertingLines(ArrayList<String> lines) {
        String line;
        Date matchDate;
        Long matchLong;
        for (String entry : lines) {
            line = entry;
            matchDate = parseTimestamp(line);
            if (matchDate == null)
                continue;

            matchLong = matchDate.getTime();
            if (matchLong == null || matchLong < lastAppendTime)
                continue;

            alertingTimes.put(matchLong, matchLong.toString());
            lastAlertingTime = matchLong;
        }
    }

    private void processConnectLines(ArrayList<String> lines) {
        String line;
        Date matchDate;
        Long matchLong;
        for (String entry : lines) {
            line = entry;
            matchDate = parseTimestamp(line);
            if (matchDate == null)
                continue;
            matchLong = matchDate.getTime();
            if (matchLong == null || matchLong < lastAppendTime) {
                Logger.verbose(LOG_TAG, "NEW process_connect_time: occurance ts : " + TimeFormat.format(matchLong) + " < " + TimeFormat.format(lastAppendTime) + " = ts last append");
                continue;
            }
            connectTimes.put(matchLong, matchLong.toString());
            lastConnectTime = matchLong;
            Logger.verbose(LOG_TAG, "NEW process_connect_time: occurance ts : " + TimeFormat.format(matchLong) + " >= " + TimeFormat.format(lastAppendTime) + " = ts last append");
        }
    }

    /**
     * Like alerting processing, but a line also needs text after onDisconnect:, which becomes the
     * stored cause.
     */
    private void processDisconnectLines(ArrayList<String> lines) {
        String line;
        Date matchDate;
        Long matchLong;
        String result;
        for (String entry : lines) {
            line = entry;
            matchDate = parseTimestamp(line);
            if (matchDate == null)
                continue;

            matchLong = matchDate.getTime();
            if (matchLong == null || matchLong < lastAppendTime)
                continue;

            result = extractDisconnectCause(line);
            if (result == null)
                continue;

            disconnectCauses.put(matchLong, result);
            lastDisconnectTime = matchLong;
            Logger.verbose(LOG_TAG, "NEW process_call_disconnect: occurance ts : " + TimeFormat.format(matchLong) + " >= " + TimeFormat.format(lastAppendTime) + " = ts last append; Result: " + result);
        }
    }

    /**
     * Same filtering as disconnect lines, with the cause taken from the LAST_CALL_FAIL_CAUSE text.
     */
    private void processFailLines(ArrayList<String> lines) {
        String line;
        Date matchDate;
        Long matchLong;
        String result;
        for (String entry : lines) {
            line = entry;
            matchDate = parseTimestamp(line);
            if (matchDate == null)
                continue;
            matchLong = matchDate.getTime();
            if (matchLong == null || matchLong < lastAppendTime)
                continue;

            result = extractFailCause(line);
            if (result == null)
                continue;

            failCauses.put(matchLong, result);
            lastFailTime = matchLong;
        }
    }

    /**
     * The stamp has no year, so the current date supplies it; any parse error is counted and gives
     * null.
     */
    Date parseTimestamp(String line) {
        Date result = null;
        try {
            Matcher matcher = timestampPattern.matcher(line);
            if (matcher.find()) {
                result = new Date();
                // Day is set to 1 before the month so the month change cannot roll over, for
                // example today the 31st with month set to April; the real day follows.
                result.setDate(1);
                result.setMonth(Integer.valueOf(matcher.group(1)) - 1);
                result.setDate(Integer.valueOf(matcher.group(2)));
                result.setHours(Integer.valueOf(matcher.group(3)));
                result.setMinutes(Integer.valueOf(matcher.group(4)));
                result.setSeconds(Integer.valueOf(matcher.group(5)));
                Long ms = Long.valueOf(matcher.group(6));
                // Drops the current time's own milliseconds, then adds the parsed ones, e.g.
                // 12:00:05.873 now and .120 in the line give 12:00:05.120.
                long timeStamp = result.getTime() / 1000 * 1000;
                result.setTime(timeStamp + ms);
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
            result = null;
        }

        return result;
    }

    /**
     * Returns the text after onDisconnect: and any spaces up to the line end, from the first match
     * only; null when absent.
     */
    public String extractDisconnectCause(String input) {
        String result = null;
        String regex = "onDisconnect\\:\\s*(.+)";

        try {
            final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
            final Matcher matcher = pattern.matcher(input);

            while (matcher.find()) {
                result = matcher.group(1);
                break;
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * Returns what follows LAST_CALL_FAIL_CAUSE after <, spaces and leading braces. The greedy
     * (.+) keeps any trailing } in the group; buildLogString strips them later.
     */
    public String extractFailCause(String input) {
        String result = null;
        String regex = "\\<\\s*LAST_CALL_FAIL_CAUSE\\s*\\{*(.+)\\}*";

        try {
            final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
            final Matcher matcher = pattern.matcher(input);

            while (matcher.find()) {
                result = matcher.group(1);
                break;
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * Logs each map's size and its entries at verbose level without changing them.
     */
    public void dumpEntries() {
        Logger.verbose(LOG_TAG, "RilLogEntries:");

        HashMap<Long, String> entries;
        String prompt;
        for (Integer type : entriesByType.keySet()) {
            entries = entriesByType.get(type);

            switch (type) {
                case TYPE_ALERTS:
                    prompt = "RilLogAlertingTimestamps: ";
                    break;
                case TYPE_CONNECTS:
                    prompt = "RilLogConnectTimestamps: ";
                    break;
                case TYPE_DISCONNECTS:
                    prompt = "RilLogDisconnectCauses: ";
                    break;
                case TYPE_FAILS:
                    prompt = "RilLogFailCauses: ";
                    break;
                default:
                    prompt = "";
            }
            Logger.verbose(LOG_TAG, prompt + "(" + entries.size() + ")");
            for (Long ts : entries.keySet()) {
                Logger.verbose(LOG_TAG, "Timestamp: " + TimeFormat.format(ts) + " Value: " + entries.get(ts));
            }
        }
    }
}
