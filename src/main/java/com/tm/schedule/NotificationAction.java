/*
 * Reads a notification's display texts, link and tone flag from JSON, on top of what
 * BackgroundSample parses; ScheduledEvent builds one from its task_action object.
 */
package com.tm.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAction extends BackgroundSample {
	public String content;
	public String title;
	public String url;
	public String tickerText;
	public String summary;
	public boolean notifTone;
	
	/**
	 * Missing keys become empty strings. notif_tone counts as on only when it equals 1, and a
	 * wrongly typed value throws JSONException to the caller.
	 */
	NotificationAction(JSONObject json) throws JSONException {
		super(json);
		tickerText = json.has("notif_ticker_text") ? json.getString("notif_ticker_text") : "";
		title = json.has("notif_title") ? json.getString("notif_title") : "";
		summary = json.has("notif_summary") ? json.getString("notif_summary") : "";
		content = json.has("content") ? json.getString("content") : "";
		url = json.has("url") ? json.getString("url") : "";
		url = json.has("url") ? json.getString("url") : "";
		notifTone = json.has("notif_tone") ? json.getInt("notif_tone") == 1 : false; 
	}
}
