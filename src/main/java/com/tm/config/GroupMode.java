/*
 * Extends the base mode record with an optional format id. The id is written under fmtId in JSON
 * and in the log string only when it is non-empty, and it is read back only when that key is
 * present. An empty id therefore leaves no trace in either form.
 */
package com.tm.config;

import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMode extends ModeConfig {
    private String formatId;

    public GroupMode() {
        formatId = "";
        type = ModeConfig.Type.GROUP;
    }

    @Override
    JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            if (!TextUtils.isEmpty(formatId)) {
                obj.put("fmtId", formatId);
            }
        } catch (JSONException e) {
            CoreMediator.countException(e);
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject obj) {
        super.fromJson(obj);
        try {
            if (obj.has("fmtId")) {
                formatId = obj.getString("fmtId");
            }
        } catch (JSONException e) {
            CoreMediator.countException(e);
        }
    }

    @Override
    protected final void appendDetails(StringBuilder sb) {
        if (sb != null && !TextUtils.isEmpty(formatId)) {
            sb.append("fmtId{" + formatId + "}");
        }
    }
}
