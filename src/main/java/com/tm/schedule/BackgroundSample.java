package com.tm.schedule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parts of a task definition (rule, action). It holds the event type the part
 * belongs to, the ordinal of a MonitorMessage.EventType as text.
 */
public class BackgroundSample {
	public String eventType;

	/**
	 * A missing "event_type" becomes "". A present key of the wrong type throws JSONException.
	 */
	public BackgroundSample(JSONObject json) throws JSONException {
		eventType = json.has("event_type") ? json.getString("event_type") : "";
	}
}
