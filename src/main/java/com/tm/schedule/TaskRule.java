/*
 * Reads a task rule's hour window, recurrence, delay, event count and redial settings from JSON,
 * on top of BackgroundSample's fields. ScheduledEvent builds one from its task_rule object, and
 * EventScheduler compares its eventType to decide on time events.
 */
package com.tm.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRule extends BackgroundSample {
	public int hourStart;//hour of day
	public int hourEnd;//hour of day
	public int recurrency;
	public int timeDelayMin;//minutes
	public int numOfEvents;
	public int intervalSec;//seconds
	public int redialMinDurSec;//seconds
	public int redialMaxDurSec;//seconds
	public int redialTimespanSec;//seconds
	public int timeDelayMinCopy;
	
	/**
	 * A missing key defaults to 0, while a present but non-integer value throws JSONException,
	 * which ScheduledEvent's parser counts. Values keep the units given in the JSON: hours,
	 * minutes or seconds, with no conversion.
	 */
	public TaskRule(JSONObject json) throws JSONException {
		super(json);
		hourStart = json.has("hour_of_day_start") ? json.getInt("hour_of_day_start") : 0;
		hourEnd = json.has("hour_of_day_end") ? json.getInt("hour_of_day_end") : 0;
		recurrency = json.has("recurrency") ? json.getInt("recurrency") : 0;
		timeDelayMin = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
		numOfEvents = json.has("num_of_events") ? json.getInt("num_of_events") : 0;
		intervalSec = json.has("interval_sec") ? json.getInt("interval_sec") : 0;
		redialMinDurSec = json.has("redial_call_min_dur_sec") ? json.getInt("redial_call_min_dur_sec") : 0;
		redialMaxDurSec = json.has("redial_call_max_dur_sec") ? json.getInt("redial_call_max_dur_sec") : 0;
		redialTimespanSec = json.has("redial_call_timespan_sec") ? json.getInt("redial_call_timespan_sec") : 0;
		// Reads the same time_delay_min key again, so both fields start out equal.
		timeDelayMinCopy = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
	}
}
