/*
 * Callbacks a caller implements to receive a text message, a JSON object, a delay, a timestamp, or
 * a failure signal.
 */
package com.lanberio.util;

import org.json.JSONObject;

public abstract interface ServerHelperResponseListener {
        public void onMessage(String message);

        public void onResponse(JSONObject jsonObject);

        public void onDelay(long delay);

        public void onTimestamp(long timestamp);

        public void onFailure();
}
