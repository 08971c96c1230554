package com.tm.autotest;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * single entry for autotest logs, written as a JSON array of single-key objects:
 * <p>
 * [ {"v": 1}, {"t_epoch":"#####"}, {"t_human":"####"}, {"event":"####"},
 * {"event_val":"####"} (only if set), {"call_id":###} ("-1" without call) ]
 * <p>
 */
public class AutoTestLogEntry {

    public enum EventType {
        CALL_STATE_CHANGED,
        CALL_RIL_ALERT,
        CALL_RIL_CONNECT,
        APC_INVOKE_CALL_START,
        APC_INVOKE_CALL_END,
        UNDEFINED
    }

    /**
     * SimpleDateFormat is not thread-safe. Each entry owns one, so a single entry's toString must
     * not run on two threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private EventType eventType = EventType.UNDEFINED;
    private String eventValue;
    private long timestamp = 0L;
    private CallTicket call;

    /**
     * creates a log entry with no event message
     */
    public AutoTestLogEntry(@NonNull EventType type, long ts, CallTicket _call) {
        timestamp = ts;
        eventType = type;
        eventValue = null;
        call = _call;
    }

    /**
     * creates a log entry with an event message
     *
     * @param value - an additional value string you can specify for possibe debugging issues
     */
    public AutoTestLogEntry(@NonNull EventType type, long ts, String value, CallTicket _call) {
        timestamp = ts;
        eventType = type;
        eventValue = value;
        call = _call;
    }

    /**
     * Each field is a separate single-key object inside an array, so the field order shown in the
     * class comment is kept. JSONObject does not guarantee key order.
     */
    @Override
    public String toString() {
        String ret = "";
        try {
            JSONArray logRecord = new JSONArray();
            // format version
            logRecord.put(new JSONObject().put("v", 1));
            // The epoch time is written as a string, while "v" is a number.
            logRecord.put(new JSONObject().put("t_epoch", String.valueOf(timestamp)));
            logRecord.put(new JSONObject().put("t_human", dateFormat.format(timestamp)));
            logRecord.put(new JSONObject().put("event", eventType.toString()));
            // event value is used to add some message to the normal event log string
            if (eventValue != null && eventValue.length() > 0)
                logRecord.put(new JSONObject().put("event_val", eventValue));

            // call_id is the ticket's initTime as a number, or the string "-1" when there is no
            // call, so readers must accept both types.
            if (call != null)
                logRecord.put(new JSONObject().put("call_id", call.initTime));
            else
                logRecord.put(new JSONObject().put("call_id", "-1"));

            // If a JSONException occurs, the result is an empty string.
            ret = logRecord.toString();

        } catch (JSONException e) {
            CoreMediator.countException(e);
        }
        return ret;
    }

}
