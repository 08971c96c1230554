package com.tm.monitoring.feedback;

import android.os.Handler;

import com.lanberio.util.NetworkRequests;

/**
 * Asks the feedback service for the rating of the current location. The answer, or an empty
 * JSONObject on failure, reaches the handler as message 601.
 */
public class TMFeedbackImmediate {

    private final Handler handler;

    public TMFeedbackImmediate(Handler handler) {
        this.handler = handler;
    }

    public void requestFeedback(double latitude, double longitude, int timeoutMs) {
        String parameters = "?lat=" + latitude + "&lon=" + longitude;

        NetworkRequests.sendRequest(parameters, "GET", "s2", handler, 601, timeoutMs);
    }
}
