package com.tm.monitoring;

import android.os.Bundle;

/**
 * An event handed to the TMEventEngine through CoreMediator.dispatchEvent. Scheduled task rules
 * name the event they wait for by the ordinal of its type.
 */
public class MonitorMessage {

    public enum EventType {
        TIME_EVENT,
        REDIALING_EVENT
    }

    private final EventType type;
    private final Bundle data;

    public MonitorMessage(EventType type) {
        this(type, null);
    }

    public MonitorMessage(EventType type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    /**
     * @return the event details, or null when the event has none
     */
    public Bundle getData() {
        return data;
    }
}
