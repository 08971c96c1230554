package com.tm.monitoring;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanberio.util.Logger;
import com.tm.schedule.EventScheduler;
import com.tm.schedule.ScheduledEvent;
import com.tm.schedule.TaskRule;

import java.util.Calendar;
import java.util.List;

/**
 * Hands monitor events to the scheduled tasks that wait for them. A task of type "event_task"
 * names its event by the ordinal of MonitorMessage.EventType in its rule; a matching event inside
 * the task's time window starts the task. Events are handled on the mediator's handler thread.
 */
public class TMEventEngine implements Handler.Callback {

    private static final int MSG_EVENT = 1;

    private final Handler handler;

    public TMEventEngine() {
        Looper looper = null;
        CoreMediator mediator = CoreMediator.getInstance();

        if ((mediator != null) && (mediator.handlerThread != null)) {
            looper = mediator.handlerThread.getLooper();
        }

        handler = new Handler((looper != null) ? looper : Looper.getMainLooper(), this);
    }

    public void dispatch(MonitorMessage event) {
        if (event != null) {
            handler.obtainMessage(MSG_EVENT, event).sendToTarget();
        }
    }

    /**
     * Drops the events not handled yet.
     */
    public void stop() {
        handler.removeMessages(MSG_EVENT);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_EVENT) {
            try {
                process((MonitorMessage) msg.obj);
            } catch (Exception ex) {
                CoreMediator.countException(ex);
            }
            return true;
        }
        return false;
    }

    private void process(MonitorMessage event) {
        CoreMediator mediator = CoreMediator.getInstance();
        EventScheduler scheduler = (mediator != null) ? mediator.getEventScheduler() : null;

        if (scheduler == null) {
            return;
        }

        long now = System.currentTimeMillis();
        String eventType = String.valueOf(event.getType().ordinal());
        List<ScheduledEvent> events = scheduler.getEventsAt(now);

        for (ScheduledEvent scheduled : events) {
            TaskRule rule = scheduled.taskRule;

            if (!"event_task".equals(scheduled.type) || (rule == null) || scheduled.isRunning()
                    || !eventType.equals(rule.eventType) || !isInHourWindow(rule, now)) {
                continue;
            }

            if ((event.getType() == MonitorMessage.EventType.REDIALING_EVENT)
                    && !matchesRedialing(rule, event.getData())) {
                continue;
            }

            Logger.verbose("TMEventEngine", "start task " + scheduled.getId() + " on " + event.getType());
            scheduled.start();
        }
    }

    /**
     * Both hours 0 mean the whole day. A window like 22..6 wraps around midnight.
     */
    private boolean isInHourWindow(TaskRule rule, long now) {
        if ((rule.hourStart == 0) && (rule.hourEnd == 0)) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (rule.hourStart <= rule.hourEnd) {
            return (hour >= rule.hourStart) && (hour < rule.hourEnd);
        }
        return (hour >= rule.hourStart) || (hour < rule.hourEnd);
    }

    /**
     * The previous call must have lasted between the rule's minimum and maximum duration (a
     * maximum of 0 sets no upper bound), and the new call must follow within the rule's time span.
     */
    private boolean matchesRedialing(TaskRule rule, Bundle data) {
        if (data == null) {
            return false;
        }

        int duration = data.getInt("CALL_DUR", -1);
        int timeSpan = data.getInt("CALL_TIMESPAN", -1);

        boolean durationOk = (duration >= rule.redialMinDurSec)
                && ((rule.redialMaxDurSec == 0) || (duration <= rule.redialMaxDurSec));
        boolean timeSpanOk = (timeSpan >= 0) && (timeSpan <= rule.redialTimespanSec);

        return durationOk && timeSpanOk;
    }
}
