/*
 * Runs a schedule of auto test tasks (speed tests, data transmissions, call events) from Android
 * alarms. setSchedule cancels the previous schedule and stores the new one; start registers this
 * receiver for each task's action key and arms alarms, either only for the first task (queued) or
 * for every task. When an alarm broadcast arrives, onReceive finds the task by its id extra,
 * creates a record and a worker thread for its type, and starts both with a timeout checker.
 * Workers report back through the listener callbacks, which log the record, reset the task, arm
 * the next task in queued mode and release the wake lock.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import com.tm.autotest.AutoTestTask.TaskType;
import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

import java.util.ArrayList;
import java.util.List;

/**
 * controller for executing auto test tasks such as speed tests, call events or data transmissions. Tasks are scheduled
 * as alarms and run when the alarm is received. Hint: setSchedule() revokes the scheduled tasks.
 *
 */
public class AutoTestController extends BroadcastReceiver implements AutoTestTaskListener
{
    /**
     * Static, so shared by all instances; held while notifyListeners iterates over taskListeners.
     */
    private final static Object lock = new Object();
    /**
     * Appended to a task type name to form a preference key, e.g. AUTOSPEEDTEST becomes
     * "AUTOSPEEDTEST_start_ts".
     */
    private String startSuffix = "_start_ts";
    private String stopSuffix = "_stop_ts";
    /**
     * Null until setSchedule; each lookup below treats a null schedule or an empty task list as
     * having no tasks.
     */
    private TaskQueue currentSchedule;
    private AutoTestLogger resultLog = new AutoTestLogger();
    /**
     * At most one wake lock is held at a time, because acquireWakeLock releases the current one
     * before it creates another.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Taken once when the object is built; the receiver is registered and unregistered on this
     * context, and both steps are skipped when it is null.
     */
    private Context context = CoreMediator.getContext();
    private List<AutoTestTaskListener> taskListeners = new ArrayList<>();
    /**
     * Receives one ATTEMPT per started task and one SUCCESS or FAIL per finished or aborted task.
     */
    private TaskCounter listener;

    /**
     * Sets a new schedule. This method revokes all active tasks
     *
     * @param schedule the new schedule
     */
    public void setSchedule(TaskQueue schedule)
    {
        // Must run before currentSchedule is replaced, because it cancels alarms, unregisters the
        // receiver and releases the wake lock of the old schedule.
        cancelAlarms();
        // apply test parameters
        currentSchedule = schedule;
        currentSchedule.saveToPrefs();
        // apply log parameters
        resultLog.config = currentSchedule;
    }

    /**
     * Start method for starting the current schedule.
     */
    public void start()
    {
        // basic sanity checks
        if (currentSchedule == null) { return; }
        // A schedule with no tasks starts nothing: no receiver, no wake lock and no alarms.
        List<AutoTestTask> registeredTasks = currentSchedule.tasks;
        if (registeredTasks == null || registeredTasks.isEmpty()) { return; }

        // The receiver is registered before any alarm is armed, so the first broadcast already has
        // a listener.
        registerActions(registeredTasks);
        // lock and load
        acquireWakeLockIfNeeded(currentSchedule);

        // In queued mode only the first task is armed; each later task is armed by scheduleNext
        // when the one before it finishes or aborts.
        if (currentSchedule.queued)
        {
            scheduleAlarm(registeredTasks.get(0));
        }
        else
        {
            // iterate over all task and set timer in Android
            for (AutoTestTask task : registeredTasks)
            {
                scheduleAlarm(task);
            }
        }

        resultLog.setExtraConfig(currentSchedule.toDebugString());
        // Both the start and the stop stamp of every task type get the current time here, marking
        // when the schedule began.
        for (AutoTestTask task : registeredTasks)
        {
            logStart(task);
            logStop(task);
        }
    }

    /**
     * cancel all scheduled tasks
     */
    void cancelAlarms()
    {
        // With no schedule or no tasks this returns before unregistering, clearing listeners,
        // resetting the logs or releasing the wake lock.
        if (currentSchedule == null) { return; }
        List<AutoTestTask> registeredTasks = currentSchedule.tasks;
        if (registeredTasks == null || registeredTasks.isEmpty())
            return;

        for (AutoTestTask task : registeredTasks)
        {
            cancelAlarm(task);
        }

        unregisterActions();
        clearListeners();
        resetLogs();
        // Only the schedule-wide wake lock is released here; the task-level lock follows the rule
        // in releaseWakeLockIfNeeded(task, schedule).
        releaseWakeLockIfNeeded(currentSchedule);
    }

    private void scheduleAlarm(AutoTestTask task)
    {
        // executionPeriod is the delay passed to the alarm, so a non-queued task fires once per
        // period because onReceive re-arms it.
        long exComp = task.executionPeriod;
        // register alarm
        PendingIntent pEventTimer = createAlarmIntent(task);
        NetworkTools.scheduleDelayed(pEventTimer, exComp);
        Logger.verbose("RO.AutoTestController", "alarm  for delayed event set");
    }

    private void cancelAlarm(AutoTestTask task)
    {
        // An equal intent is rebuilt here; PendingIntent matching ignores extras, so the same
        // action and request code find the alarm armed by scheduleAlarm.
        PendingIntent pEventTimer = createAlarmIntent(task);

        if (pEventTimer != null)
        {
            NetworkTools.getAlarmManager().cancel(pEventTimer);
        }

        Logger.verbose("RO.AutoTestController", "canceled alarm for task: " + task.type.toString());
    }

    /**
     * The request code is always 1, so pending intents of different tasks differ only by the
     * action key; the task id travels in the TASK_EXTRA extra, and FLAG_UPDATE_CURRENT refreshes
     * that extra on an existing match.
     */
    private PendingIntent createAlarmIntent(AutoTestTask task)
    {
        String key = task.buildKey();
        Intent i = new Intent(key);
        i.putExtra("TASK_EXTRA", task.id);
        return PendingIntent.getBroadcast(CoreMediator.getContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One filter holds the keys of all tasks, so a single registration covers the whole schedule.
     */
    private void registerActions(List<AutoTestTask> registeredTasks)
    {
        IntentFilter myFilter = new IntentFilter();

        for (AutoTestTask task : registeredTasks)
        {
            myFilter.addAction(task.buildKey());
        }
        if (context != null)
        {
            // The RECEIVER_NOT_EXPORTED flag exists only from API 33 (TIRAMISU), so older releases
            // use the call without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(this, myFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(this, myFilter);
        }
    }

    private void unregisterActions()
    {
        try
        {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // counted and ignored.
            if (context != null) context.unregisterReceiver(this);
        }
        catch (Exception e)
        {
            CoreMediator.countException(e);
        }
    }

    /**
     * this is the method which gets called, when an alarm is triggered This method forwards the received intent to the
     * executer of the corresponding task.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();

            // Actions that match no key in the current schedule are dropped.
            if (action == null || !isScheduledAction(action)) { return; }

            Logger.verbose("RO.AutoTestController", "received intent: " + action);

            boolean hasExtra = intent.hasExtra("TASK_EXTRA");

            if (!hasExtra) { return; }

            // The default 0 is never used, since a missing extra has already returned.
            long taskId = intent.getLongExtra("TASK_EXTRA", 0);
            AutoTestTask task = findTaskById(taskId);

            if (task != null)
            {
                Runnable runnable = null;
                AutoTestThread thread = null;

                // A task whose previous run is still executing is left alone; its alarm is re-armed.
                if (task.executing && !task.finished)
                {
                    // In queued mode the busy task is not re-armed, because scheduleNext arms the
                    // next task once the running one ends.
                    if (!currentSchedule.queued)
                    {
                        scheduleAlarm(task);
                    }
                    return;
                }

                // The wake lock is taken before the type check, so a task aborted below passes
                // through onTaskAborted, which may release it again.
                acquireWakeLockIfNeeded(task, currentSchedule);

                switch (task.type)
                {
                    case AUTOSPEEDTEST:
                        // The record is created before canRunNow, because canRunNow writes
                        // blocking details into it and onTaskAborted logs it.
                        task.extraData = new TaskRecordSnapshot(task);
                        // When the task may not run, it is aborted and thread stays null, so
                        // neither a worker nor a timeout checker is started.
                        if(!canRunNow(task))
                        {
                            onTaskAborted(task);
                            break;
                        }
                        final SpeedTestRunner runner = new SpeedTestRunner(this, task);
                        runnable = new Runnable() {
                            public void run()
                            {
                                // Looper.prepare and Looper.loop give the worker thread a message
                                // queue, so handlers made by the runner can deliver callbacks;
                                // loop blocks until the looper is quit.
                                Looper.prepare();
                                runner.start();
                                Looper.loop();
                            }
                        };
                        thread = new AutoTestThread(runnable);
                        thread.setSpeedTestRunner(runner);
                        break;
                    case DATA_TRANSMISSION_TASK:
                        task.extraData = new TaskRecord(task);
                        if(!canRunNow(task))
                        {
                            onTaskAborted(task);
                            break;
                        }
                        final TransmissionTask transmitter =
                                new TransmissionTask(this, task);
                        thread = new AutoTestThread(new Runnable() {
                            public void run()
                            {
                                Looper.prepare();
                                transmitter.run();
                                Looper.loop();
                            }
                        });
                        thread.setTransmissionTask(transmitter);
                        break;
                    case CALLEVENT:
                        task.extraData = new CallRecord(task);
                        if(!canRunNow(task))
                        {
                            onTaskAborted(task);
                            break;
                        }
                        final CallGenerator generator = new CallGenerator(this, task, resultLog);
                        runnable = new Runnable() {
                            public void run()
                            {
                                Looper.prepare();
                                generator.start();
                                Looper.loop();
                            }
                        };
                        thread = new AutoTestThread(runnable);
                        thread.setCallGenerator(generator);
                        break;
                    // UNDEFINED tasks get no record and no thread.
                    case UNDEFINED:
                        break;
                    default:
                        // Other types only get a record; no thread is created, so nothing runs.
                        task.extraData = new TaskRecord(task);
                        break;
                }

                task.thread = thread;

                // A timeout checker is built for every task, but it is executed only together with
                // a started thread.
                TimeoutTask timeoutChecker = new TimeoutTask(this, task);
                task.timeoutTask = timeoutChecker;

                if (thread != null) {
                    thread.start();
                    timeoutChecker.execute();
                }

                // Each fired non-queued task is armed again for one more executionPeriod,
                // including one aborted above.
                if (!currentSchedule.queued)
                {
                    scheduleAlarm(task);
                }
            }
        }
        catch (Exception e)
        {
            CoreMediator.countException(e);
        }

    }

    /**
     * Linear scan comparing each task's key with the action.
     */
    private boolean isScheduledAction(String action)
    {
        if (currentSchedule == null)
            return false;
        List<AutoTestTask> tasks = currentSchedule.tasks;
        if (tasks == null || tasks.isEmpty())
            return false;

        for (AutoTestTask t : tasks)
        {
            if (t.buildKey().equals(action))
                return true;
        }

        return false;
    }

    /**
     * Returns the first task with this id, or null when there is none.
     */
    private AutoTestTask findTaskById(long id)
    {
        if (currentSchedule == null)
            return null;
        List<AutoTestTask> tasks = currentSchedule.tasks;
        if (tasks == null || tasks.isEmpty())
            return null;

        for (AutoTestTask t : tasks)
        {
            if (t.id == id)
                return t;
        }
        return null;
    }

    /**
     * The first task with executing set and finished not set counts as running.
     */
    private AutoTestTask findRunningTask()
    {
        if (currentSchedule == null)
            return null;
        List<AutoTestTask> tasks = currentSchedule.tasks;
        if (tasks == null || tasks.isEmpty())
            return null;

        for (AutoTestTask t : tasks)
        {
            if(t.executing && !t.finished)
                return t;
        }
        return null;
    }

    /**
     * Returns true for a task that is not executing when the schedule is not queued or no other
     * task is running; e.g. queued with a speed test running, a transmission task records the
     * speed test's type and id and becomes BLOCKED. A task already executing always gets false.
     */
    private boolean canRunNow(AutoTestTask task)
    {
        boolean queued = currentSchedule != null && currentSchedule.queued;

        if(!task.executing)
        {
            if(!queued)
                return true;
            AutoTestTask blockingTask = findRunningTask();
            if (blockingTask == null)
                return true;
            task.extraData.blockingTaskType = blockingTask.type;
            task.extraData.blockingTaskId = blockingTask.id;
            task.state = AutoTestTask.TaskState.BLOCKED;
        }

        return false;
    }

    @Override
    public void onTaskStarted(AutoTestTask task)
    {
        if (task == null) return;

        notifyListeners(TaskEvent.TASK_STARTED, task);
        // executing is set after the listeners hear of the start, and it marks the task as
        // blocking in findRunningTask.
        task.executing = true;
        task.extraData.applyTask(task);
        Logger.verbose("RO.AutoTestController", "task started: " + task.extraData.toSemicolonString());
        logStart(task);

        // Each start counts as one attempt.
        if (listener != null)
            listener.record(task, TaskCounter.CounterEvent.ATTEMPT);
    }

    @Override
    public void onTaskAborted(AutoTestTask task)
    {
        if (resultLog == null || task == null) return;

        notifyListeners(TaskEvent.TASK_ABORTED, task);
        // finished is set and copied into the record before it is logged; task.reset comes after
        // addRecord, so the logged record keeps the final state.
        task.finished = true;
        task.extraData.applyTask(task);

        resultLog.addRecord(task.extraData);
        Logger.verbose("RO.AutoTestController", "task aborted - addLogEntry: " + task.extraData.toSemicolonString());

        task.reset();

        // Queued schedules continue with the next task, wrapping to the first.
        if (currentSchedule.queued)
        {
            scheduleNext(task);
        }
        logStop(task);
        // Releases the wake lock only if this task alone required it; a schedule-wide lock stays
        // held between tasks.
        releaseWakeLockIfNeeded(task, currentSchedule);

        if (listener != null)
            listener.record(task, TaskCounter.CounterEvent.FAIL);
    }

    @Override
    public void onTaskFinished(AutoTestTask task)
    {
        if (resultLog == null || task == null) return;

        // Same order as onTaskAborted, but counted as a success.
        notifyListeners(TaskEvent.TASK_FINISHED, task);
        task.finished = true;
        task.extraData.applyTask(task);

        resultLog.addRecord(task.extraData);
        Logger.verbose("RO.AutoTestController", "task finished - addLogEntry: " + task.extraData.toSemicolonString());
        task.reset();

        if (currentSchedule.queued)
        {
            scheduleNext(task);
        }
        logStop(task);
        releaseWakeLockIfNeeded(task, currentSchedule);

        if (listener != null)
            listener.record(task, TaskCounter.CounterEvent.SUCCESS);
    }

    @Override
    public void onTaskProgress(AutoTestTask task)
    {

        if (task == null) { return; }

        notifyListeners(TaskEvent.TASK_PROGRESS, task);
    }

    /**
     * Arms the task after the given one, wrapping at the end: with three tasks, index 2 arms index
     * 0 and index 0 arms index 1. A task not in the list gives index -1, which steps to 0 and arms
     * the first task.
     */
    void scheduleNext(AutoTestTask task)
    {
        int size;
        List<AutoTestTask> registeredTasks;

        if (task == null || currentSchedule == null)
        		return;

        registeredTasks = currentSchedule.tasks;
        if (registeredTasks == null || registeredTasks.isEmpty())
        		return;

        int nextIndex = registeredTasks.indexOf(task);     //current
        size = registeredTasks.size();

        if (nextIndex == size - 1)
        {
            scheduleAlarm(registeredTasks.get(0));    //first
        }
        else
        {
            nextIndex++;
            scheduleAlarm(registeredTasks.get(nextIndex));
        }
    }

    public AutoTestLogger getResultLog()
    {
        return resultLog;
    }

    /**
     * Empties the schedule's tasks and blanks the stored auto test config.
     */
    public void stop()
    {
        if (currentSchedule != null)
            currentSchedule.clearTasks();
        PrefStore.setAutotestCfg("");
    }

    private void clearListeners()
    {
        if (!taskListeners.isEmpty())
            taskListeners.clear();
    }

    /**
     * Calls the callback matching event on every registered listener while holding the static
     * lock.
     */
    private void notifyListeners(TaskEvent event, AutoTestTask task)
    {
        synchronized (lock)
        {
            if (!taskListeners.isEmpty())
            {
                for (AutoTestTaskListener listener : taskListeners)
                {
                    switch (event)
                    {
                        case TASK_STARTED:
                            listener.onTaskStarted(task);
                            break;
                        case TASK_ABORTED:
                            listener.onTaskAborted(task);
                            break;
                        case TASK_FINISHED:
                            listener.onTaskFinished(task);
                            break;
                        case TASK_PROGRESS:
                            listener.onTaskProgress(task);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The key depends only on the task type, so tasks of the same type overwrite each other's
     * stamp.
     */
    private void logStart(AutoTestTask task)
    {
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + startSuffix, System.currentTimeMillis());
        editor.commit();
    }

    private void logStop(AutoTestTask task)
    {
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + stopSuffix, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Zeroes the start and stop stamps of every TaskType value, committing once per type.
     */
    private void resetLogs()
    {
        PrefsEditor editor = new PrefsEditor();
        TaskType[] values = AutoTestTask.TaskType.values();

        for (TaskType type : values)
        {
            editor.putLong(type.toString() + startSuffix, 0L);
            editor.putLong(type.toString() + stopSuffix, 0L);
            editor.commit();
        }
    }

    public void setListener(TaskCounter listener)
    {
        this.listener = listener;
    }

    /**
     * Schedule-level lock: taken in start, released in cancelAlarms.
     */
    private void acquireWakeLockIfNeeded(TaskQueue schedule)
    {
        if(schedule.wakelockOn)
            acquireWakeLock();
    }

    private void releaseWakeLockIfNeeded(TaskQueue schedule)
    {
        if(schedule.wakelockOn)
            releaseWakeLock();
    }

    /**
     * Taken when either the task or the schedule asks for it; e.g. schedule off and task on takes
     * it as the alarm fires, and the task's end releases it.
     */
    private void acquireWakeLockIfNeeded(AutoTestTask task, TaskQueue schedule)
    {
        if(task.wakeLockOn || schedule.wakelockOn)
            acquireWakeLock();
    }

    /**
     * Released only when the task asked for it and the schedule did not, so a schedule-wide lock
     * survives each task's end.
     */
    private void releaseWakeLockIfNeeded(AutoTestTask task, TaskQueue schedule)
    {
        if(task.wakeLockOn && !schedule.wakelockOn)
            releaseWakeLock();
    }

    /**
     * The existing lock is released first, so the null check that follows always passes and a new
     * lock replaces the old one.
     */
    private void acquireWakeLock()
    {
        try
        {
            PowerManager powerManager = (PowerManager) CoreMediator.getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
            {
                releaseWakeLock();

                if (wakeLock == null)
                {
                    // acquire without a timeout keeps the lock held until releaseWakeLock is
                    // called.
                    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
                    wakeLock.acquire();
                }
            }
        }
        catch (Exception e)
        {
            CoreMediator.countException(e);
        }
    }

    private void releaseWakeLock()
    {
        try
        {
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception e)
        {
            CoreMediator.countException(e);
        }
    }

}
