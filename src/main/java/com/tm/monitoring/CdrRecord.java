package com.tm.monitoring;

/**
 * A call or SMS detail record as DataHelper stores it: the day, the event type (a count or the
 * seconds of calls, or a count of SMS, per place), the direction (1 incoming, 2 outgoing) and the
 * value. Call statistics may round the duration.
 */
public class CdrRecord {

    public long timestamp;
    public int eventType;
    public int direction;
    private int value;
    private int roundedDuration;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return eventType;
    }

    public void setType(int type) {
        this.eventType = type;
    }

    public int getEventType() {
        return eventType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getRoundedDuration() {
        return roundedDuration;
    }

    public void setRoundedDuration(int roundedDuration) {
        this.roundedDuration = roundedDuration;
    }

    /**
     * @return the rounded duration once one is set, otherwise the value
     */
    public int getDuration() {
        return (roundedDuration != 0) ? roundedDuration : value;
    }
}
