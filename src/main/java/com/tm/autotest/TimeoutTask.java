/*
 * Waits on an AsyncTask thread for the task's timeoutSec seconds, then interrupts the task's
 * thread, sets its state to EXTERNAL_TIMEOUT and reports the abort to the listener.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.monitoring.CoreMediator;

class TimeoutTask extends AsyncTask
{
	AutoTestTaskListener listener;
	AutoTestTask task;


	TimeoutTask(AutoTestTaskListener listener, AutoTestTask task)
	{
		this.listener = listener;
		this.task = task;
	}


	@Override
	protected Object doInBackground(Object... params)
	{
		try {
			if (task.timeoutSec != -1) {
				// switch to milliseconds
				long now = System.currentTimeMillis();
				// For example, a timeoutSec of 30 gives a deadline 30000 ms from now.
				long target = now + (task.timeoutSec * 1_000L);
				// check ok
				if (target > 0 ) {
					// Checks the deadline every 500 ms; an interrupt during the sleep is ignored
					// and the loop keeps waiting.
					while (System.currentTimeMillis() < target) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException inEx) {
						}
					}

					// stop the task !
					Thread thread = task.thread;
					// When the task has no thread, its state is left unchanged and no abort is
					// reported.
					if (thread != null) {
						thread.interrupt();
						task.state = AutoTestTask.TaskState.EXTERNAL_TIMEOUT;
						if (listener != null) {
							listener.onTaskAborted(task);
						}
					}
				}
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}

		return null;
	}
}
