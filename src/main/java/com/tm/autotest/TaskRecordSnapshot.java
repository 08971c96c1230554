/*
 * Adds nothing to TaskRecord; construction captures the same task and device state.
 */
package com.tm.autotest;

public class TaskRecordSnapshot extends TaskRecord
{

	public TaskRecordSnapshot(AutoTestTask task)
	{
		super(task);
	}

}
