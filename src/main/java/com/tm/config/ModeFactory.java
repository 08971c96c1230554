/*
 * Turns one stored JSON object into the matching mode subclass using its t ordinal, then lets that
 * subclass fill itself through fromJson.
 */
package com.tm.config;

import android.support.annotation.Nullable;

import com.lanberio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModeFactory {
    @Nullable
    public static ModeConfig create(JSONObject json) {
        ModeConfig mode = null;
        // The result is null for null input, a missing t, an unreadable t (which leaves 0, the
        // NONE ordinal) or any ordinal other than USER_ONLY or GROUP. For example, t of 2 gives a
        // GroupMode.
        if (json != null && json.has("t")) {
            int type = 0;
            try {
                type = json.getInt("t");
            } catch (JSONException e) {
                Logger.info(ModeFactory.class.getSimpleName(), e.getMessage());
            }

            if (type == ModeConfig.Type.USER_ONLY.ordinal()) {
                mode = new UserOnlyMode();
            } else if (type == ModeConfig.Type.GROUP.ordinal()) {
                mode = new GroupMode();
            }

            if (mode != null) {
                mode.fromJson(json);
            }
        }
        return mode;
    }
}
