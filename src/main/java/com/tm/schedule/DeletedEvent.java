/*
 * Parses a deletion request from JSON: the base event fields plus the *_del keys that
 * EventScheduler.storeDeletion passes to storage to pick which stored tasks to remove.
 */
package com.tm.schedule;

import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitoring.CoreMediator;

public class DeletedEvent extends ScheduledEvent {

	public String deleteType;
	public String deleteName;
	public String deleteId;
	public long deleteStartMillis;
	public long deleteEndMillis;
	public int deleteState;

	public DeletedEvent(JSONObject json) {
		super(json);
		try {
			// A missing key falls back to an empty string, 0, or -1 for state. A JSONException
			// stops parsing there, so later fields keep Java defaults, and the error is only
			// counted.
			deleteType = json.has("type_del") ? json.getString("type_del") : "";
			deleteName = json.has("name_del") ? json.getString("name_del") : "";
			deleteId = json.has("id_del") ? json.getString("id_del") : "";
			deleteStartMillis = json.has("start_long_del") ? json.getLong("start_long_del") : 0;
			deleteEndMillis = json.has("end_long_del") ? json.getLong("end_long_del") : 0;
			deleteState = json.has("state_del") ? json.getInt("state_del") : -1;
		} catch (JSONException e) {
			CoreMediator.countException(e);
		}
	}

}
