/*
 * Keeps the current day's scheduled events in memory and picks which ones are active. refresh()
 * loads the events for the local day from the data helper. It then calls updateActiveEvents to
 * choose the mobile and wifi events for the current time and location, and finally deletes stored
 * tasks from earlier days. The static storeEvents and storeDeletion write incoming tasks or
 * deletions to storage only, so the in-memory list reflects them after the next refresh.
 * getEventsAt and appendState report the events that cover a given instant.
 */
package com.tm.schedule;

import android.location.Location;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitorMessage;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventScheduler {

	/**
	 * The active events chosen by the last updateActiveEvents call; null when nothing matched.
	 */
	public ScheduledEvent mobileEvent = null;
	public ScheduledEvent wifiEvent = null;
	/**
	 * Local start of day that the last refresh used as the start of its load window.
	 */
	public long lastUpdated;

	/**
	 * Only refresh fills this list and clearEvents empties it.
	 */
	final ArrayList<ScheduledEvent> scheduledEvents = new ArrayList<ScheduledEvent>();

	public EventScheduler() {
	}

	public void clearEvents() {
		if (scheduledEvents != null) {
			scheduledEvents.clear();
		}
	}

	/**
	 * Returns a new list of non-null events whose half-open range [startMillis, endMillis)
	 * contains millis; the list is empty when nothing matches.
	 */
	public List<ScheduledEvent> getEventsAt(long millis) {
		List<ScheduledEvent> list = new ArrayList<ScheduledEvent>();
		if (!scheduledEvents.isEmpty()) {
			for (ScheduledEvent event : scheduledEvents) {
				if (event != null && event.startMillis <= millis && millis < event.endMillis) {
					list.add(event);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the mobile event only while millis lies in its half-open range, else null.
	 */
	public ScheduledEvent getMobileEventAt(long millis) {
		return (mobileEvent != null && mobileEvent.startMillis <= millis && millis < mobileEvent.endMillis) ? mobileEvent : null;
	}

	/**
	 * Returns the wifi event only while millis lies in its half-open range, else null.
	 */
	public ScheduledEvent getWifiEventAt(long millis) {
		return (wifiEvent != null && wifiEvent.startMillis <= millis && millis < wifiEvent.endMillis) ? wifiEvent : null;
	}

	public void refresh() {
		long now = System.currentTimeMillis();
		// The window covers one day from local start of day.
		lastUpdated = DateUtil.startOfDay(now);
		long endTime = lastUpdated + DateUtil.MILLIS_PER_DAY;

		ScheduledEvent[] values = CoreMediator.getDataHelper().loadSchedTasks(lastUpdated, endTime);
		// A null or empty load keeps the previous list instead of clearing it.
		if (values != null && values.length > 0) {
			scheduledEvents.clear();
			for (ScheduledEvent ev : values) {
				scheduledEvents.add(ev);
			}
		}

		// Without a location fix, the nulls make updateActiveEvents match only events without a
		// location.
		Location currentLocation = CoreMediator.getBestLocation();
		if (currentLocation != null) {
			updateActiveEvents(now, currentLocation.getLatitude(), currentLocation.getLongitude());
		} else {
			updateActiveEvents(now, null, null);
		}

		// Runs after the load, removing stored tasks that start before today's window.
		CoreMediator.getDataHelper().deleteSchedTasksBefore(lastUpdated);
	}

	/**
	 * Copies the deletion criteria out of the event and hands them to the data helper; a null
	 * event does nothing.
	 */
	public static void storeDeletion(DeletedEvent ev) {
		if (ev != null) {
			String deleteType = ev.deleteType;
			String deleteName = ev.deleteName;
			String deleteId = ev.deleteId;
			long deleteStartMillis = ev.deleteStartMillis;
			long deleteEndMillis = ev.deleteEndMillis;
			int deleteState = ev.deleteState;

			CoreMediator.getDataHelper().deleteSchedTasks(deleteType, deleteName, deleteId, deleteStartMillis, deleteEndMillis, deleteState);
		}
	}

	/**
	 * Saves each JSON task to storage, skipping entries of type "notification". A bad entry is
	 * counted and skipped without ending the loop, and an outer failure, such as a null array, is
	 * counted too.
	 */
	public static void storeEvents(JSONArray json) {
		try {
			int size = json.length();
			for (int j = 0; j < size; ++j) {
				try {
					JSONObject action = json.getJSONObject(j);
					String type = action.has("type") ? action.getString("type") : "";
					
					if (!"notification".equals(type)) { 
						String name = action.has("name") ? action.getString("name") : "";
						String id = action.has("id") ? action.getString("id") : "";
						long startMillis = action.has("start_long") ? action.getLong("start_long") : 0;
						// dur_min is in minutes, so the end is the start plus the duration times
						// 60000 ms; for example, start 1000 with dur_min 30 gives an end of
						// 1801000.
						long endMillis = action.has("dur_min") ? action.getLong("dur_min") : 0;
						endMillis = startMillis + (endMillis * 60000);
						CoreMediator.getDataHelper().saveSchedTask(type, name, id, startMillis, endMillis, action.toString());
					}
				} catch (Exception e) {
					CoreMediator.countException(e);
				}
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}

	/**
	 * Walks the events in list order, and later matches overwrite earlier ones, so the last match
	 * for each network wins. A located event matches only when both coordinates are given and each
	 * difference is within its radius, which forms a box; for example, center 48.0 with radius
	 * 0.01 accepts latitudes from 47.99 to 48.01. A ratType of "m" sets only the mobile event, "w"
	 * sets only the wifi event, and any other value sets both.
	 */
	public void updateActiveEvents(long millis, Double latitude, Double longitude) {
		if (scheduledEvents != null) {
			int size = scheduledEvents.size();

			ScheduledEvent mEvent = null;
			ScheduledEvent wEvent = null;
			for (int i = 0; i < size; ++i) {

				ScheduledEvent event = scheduledEvents.get(i);
				if (event != null) {
					if (event.hasLocation && event.startMillis <= millis && millis <= event.endMillis && latitude != null && longitude != null) {
						double distanceLat = Math.abs(event.centerLat - latitude);//center to sample difference
						double distanceLon = Math.abs(event.centerLon - longitude);
						if (distanceLat <= event.radiusLat && distanceLon <= event.radiusLon) {
							if ("m".equals(event.ratType)) {
								mEvent = event;
							} else if ("w".equals(event.ratType)) {
								wEvent = event;
							} else {
								mEvent = event;
								wEvent = event;
							}
						}
					} else if (!event.hasLocation && event.startMillis <= millis && millis <= event.endMillis) {
						if ("m".equals(event.ratType)) {
							mEvent = event;
						} else if ("w".equals(event.ratType)) {
							wEvent = event;
						} else {
							mEvent = event;
							wEvent = event;
						}
					}
					
					// Each event_task whose rule's event type equals the TIME_EVENT ordinal as a
					// string dispatches one TIME_EVENT message, whether or not it matched on time
					// or location.
					if (event.type.equals("event_task") && event.hasTaskRule && event.taskRule != null && event.taskRule.eventType.equals(String.valueOf(MonitorMessage.EventType.TIME_EVENT.ordinal()))) {
						Logger.verbose("TMEventEngine", "update scheduler");
						MonitorMessage msg = new MonitorMessage(MonitorMessage.EventType.TIME_EVENT);
						CoreMediator.getInstance().dispatchEvent(msg);
					}
				}
			}

			// Assigned after the loop, so a pass with no match clears the previously active
			// events.
			mobileEvent = mEvent;
			wifiEvent = wEvent;
		}
	}

	/**
	 * Persists the event's fields, original JSON and current state; start() calls this after
	 * setting state to 1.
	 */
	public void saveEvent(ScheduledEvent event) {
		CoreMediator.getDataHelper().saveSchedTask(event.type, event.name, event.id, event.startMillis, event.endMillis, event.json.toString(), event.getState());
	}

	/**
	 * Appends runTasks{v{2}e0{id|state}...} for the events active now. Nothing is appended when
	 * none are active, and any failure is counted rather than thrown.
	 */
	public void appendState(StringBuilder builderState) {
		try {
			final long millis = System.currentTimeMillis();
			List<ScheduledEvent> eventsList = getEventsAt(millis);
			if (eventsList != null && !eventsList.isEmpty()) {
				builderState.append("runTasks{");
				builderState.append("v{2}");

				for (int i = 0; i < eventsList.size(); i++) {
					ScheduledEvent event = eventsList.get(i);
					if (event != null) {
						builderState.append("e" + i + "{").append(event.getId()).append("|").append(String.valueOf(event.getState())).append("}");
					}
				}
				builderState.append("}");
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}
}
