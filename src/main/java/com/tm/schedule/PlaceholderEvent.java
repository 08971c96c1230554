/*
 * A ScheduledEvent built without JSON, holding an update time and flags.
 */
package com.tm.schedule;

public class PlaceholderEvent extends ScheduledEvent {

	public long lastUpdate;
	public boolean enabled;
	public boolean pending;
	
	protected PlaceholderEvent() {
		super(null);
	}

}
