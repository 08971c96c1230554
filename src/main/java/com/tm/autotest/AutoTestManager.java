package com.tm.autotest;

public class AutoTestManager
{
	AutoTestController controller = new AutoTestController();
	TaskCounter counter;


	public void start()
	{
		TaskQueue queue = new TaskQueue();

		// When no queue can be loaded from prefs, nothing is started and the controller stays
		// idle.
		if (queue.loadFromPrefs()) {
			startTask(queue);
		}
	}


	/**
	 * Hand the queue to the controller, start it and attach a fresh counter.
	 */
	public void startTask(TaskQueue queue)
	{
		if (controller == null) {
			controller = new AutoTestController();
		}

		controller.setSchedule(queue);
		controller.start();

		// Every start attaches a new counter; only the current counter is flushed by stop().
		counter = new TaskCounter();
		controller.setListener(counter);
	}


	public void stop()
	{
		if (controller != null) {
			controller.cancelAlarms();
			controller.stop();
		}

		if (counter != null) {
			counter.flush();
		}
	}


	public void appendTo(StringBuilder tape)
	{
		if (controller != null && controller.getResultLog() != null) {
			controller.getResultLog().appendTo(tape);
		}
	}


	/**
	 * Drops the logged task results.
	 */
	public void clearResults()
	{
		if (controller != null && controller.getResultLog() != null) {
			controller.getResultLog().clearRecords();
		}
	}


	/**
	 * Let external entity report events.
	 *
	 * @param entry Job entry to log
	 */
	public void forwardEvent(AutoTestLogEntry entry)
	{
		if (controller != null && controller.getResultLog() != null) {
			controller.getResultLog().logEntry(entry);
		}
	}
}
