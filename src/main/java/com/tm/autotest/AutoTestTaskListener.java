package com.tm.autotest;

/**
 * observer for task state changed events
 *
 */
public interface AutoTestTaskListener {

    /**
     * Each constant maps to the callback of the same name in the controller's notifyListeners.
     */
    enum TaskEvent {
        TASK_STARTED, TASK_ABORTED, TASK_FINISHED, TASK_PROGRESS
    }

    /**
     * called when a task has been started
     */
    void onTaskStarted(AutoTestTask task);

    /**
     * called when a task has been aborted
     */
    void onTaskAborted(AutoTestTask task);

    /**
     * called when a task has been finished
     */
    void onTaskFinished(AutoTestTask task);

    /**
     * called when a task has made some progress
     */
    void onTaskProgress(AutoTestTask task);


}
