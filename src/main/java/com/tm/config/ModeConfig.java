/*
 * Holds the shared state of one mode entry and converts it to and from a compact JSON object and a
 * braced log string. Subclasses fix type in their constructors, extend toJson and fromJson with
 * their own keys, and supply appendDetails, which toLogString calls just before the closing brace.
 * Enum values are stored as ordinals, so the order of the Type and State constants is part of the
 * stored and logged format.
 */
package com.tm.config;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModeConfig {
    public Type type;
    public boolean y2Enabled;
    public boolean y1Enabled;
    public boolean y3Enabled;
    public String text;
    public State state;
    public boolean responded;
    private long timestamp;
    private int version;
    private String keyVersion;
    private String keyTimestamp;
    private String keyY1;
    private String keyY2;
    private String keyY3;
    private String keyState;
    private String keyRes;

    public ModeConfig() {
        version = 2;
        type = Type.NONE;
        timestamp = 0;
        y2Enabled = false;
        y1Enabled = false;
        y3Enabled = false;
        text = "";
        state = State.OFF_MANUAL;
        responded = false;
        keyVersion = "v";
        keyTimestamp = "ts";
        keyY1 = "y1";
        keyY2 = "y2";
        keyY3 = "y3";
        keyState = "s";
        keyRes = "res";
        // Overwrites the zero set above, so a new entry carries its creation time until fromJson
        // replaces it from ts.
        timestamp = System.currentTimeMillis();
    }

    JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put(keyVersion, version);
            obj.put("t", type.ordinal());
            obj.put(keyTimestamp, timestamp);
            obj.put(keyState, state.ordinal());
            // The three flags and responded are written only when true. A missing key reads back
            // as no change, which for a freshly built object means the false default.
            if (responded) {
                obj.put(keyRes, 1);
            }
            if (y2Enabled) {
                obj.put(keyY2, 1);
            }
            if (y1Enabled) {
                obj.put(keyY1, 1);
            }
            if (y3Enabled) {
                obj.put(keyY3, 1);
            }
        } catch (JSONException e) {
            CoreMediator.countException(e);
        }
        return obj;
    }

    void fromJson(JSONObject obj) {
        try {
            if (obj.has(keyVersion)) {
                version = obj.getInt(keyVersion);
            }
            if (obj.has("t")) {
                type = Type.values()[obj.getInt("t")];
            }
            if (obj.has(keyTimestamp)) {
                timestamp = obj.getLong(keyTimestamp);
            }
            if (obj.has(keyY2)) {
                y2Enabled = obj.getInt(keyY2) == 1;
            }
            if (obj.has(keyY1)) {
                y1Enabled = obj.getInt(keyY1) == 1;
            }
            if (obj.has(keyY3)) {
                y3Enabled = obj.getInt(keyY3) == 1;
            }
            if (obj.has(keyState)) {
                state = State.values()[obj.getInt(keyState)];
            }
            if (obj.has(keyRes)) {
                responded = obj.getInt(keyRes) == 1;
            }
        } catch (JSONException e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Produces text such as {v{2}acTs{1000}type{2}y1En{0}y2En{0}y3En{0}state{2}res{1}fmtId{a}},
     * where the subclass details come before the final brace.
     */
    final String toLogString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("{")
                .append("v{" + version + "}")
                .append("acTs{" + timestamp + "}")
                .append("type{" + type.ordinal() + "}")
                .append("y1En{" + (y1Enabled ? 1 : 0) + "}")
                .append("y2En{" + (y2Enabled ? 1 : 0) + "}")
                .append("y3En{" + (y3Enabled ? 1 : 0) + "}")
                .append("state{" + state.ordinal() + "}")
                .append("res{" + (responded ? 1 : 0) + "}");
        appendDetails(sb);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Adds subclass fields to the log string. It is called with the builder already holding the
     * common fields and no closing brace yet.
     */
    protected abstract void appendDetails(StringBuilder sb);

    public enum Type {
        NONE,
        USER_ONLY,
        GROUP
    }

    public enum State {
        OFF_MANUAL,
        OFF_REMOTE,
        ON
    }
}
