/*
 * Captures one task's outcome with a snapshot of battery, radio, activity-log and memory figures,
 * and renders it as a 19-column delimited line. The constructor records the task's type and id,
 * then applyTask stamps the end time and state and refreshes every device reading, so unless
 * applyTask is called again both times come from construction. appendRecord builds both forms from
 * one column order, which matches AutoTestLogger's CSV header; only the enum, boolean and
 * timestamp columns differ between them.
 */
package com.tm.autotest;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.PhoneActivityLog;
import com.lanberio.util.DateUtil;
import com.lanberio.util.NetworkTools;

public class TaskRecord
{
	public AutoTestTask.TaskType blockingTaskType;
	public long blockingTaskId;
	public long initTime;
	public long endTime;
	public boolean finished;
	public AutoTestTask.TaskState taskResult;
	public AutoTestTask.TaskType taskType;
	public long taskId;

	// Additional fields.
	private int batteryLevel;
	private int batteryState;
	private int batteryPlugged;
	private boolean radioOn;
	private long appUptimeSinceProfile;
	private int appRestartsSinceProfile;
	private int deviceRestartsSinceProfile;
	private int memTotalPrivateDirty;
	private int memTotalSharedDirty;
	private int memTotalPss;
	private long appUptime;

	public TaskRecord(AutoTestTask task)
	{
		taskType = AutoTestTask.TaskType.UNDEFINED;
		taskId = 0;
		blockingTaskType = AutoTestTask.TaskType.UNDEFINED;
		blockingTaskId = 0;
		initTime = 0;
		endTime = 0;
		finished = false;
		taskResult = AutoTestTask.TaskState.INIT;
		// These readings are overwritten by the refreshDeviceState call that applyTask makes at
		// the end of the constructor.
		batteryLevel = BatteryInfo.getLevel();
		batteryState = BatteryInfo.getStatus();
		batteryPlugged = BatteryInfo.getPlugged();
		radioOn = NetworkTools.isRadioOn();

		appUptimeSinceProfile = 0;
		appRestartsSinceProfile = 0;
		deviceRestartsSinceProfile = 0;
		memTotalPrivateDirty = 0;
		memTotalSharedDirty = 0;

		initTime = System.currentTimeMillis();

		// With a null task the type stays UNDEFINED and the id 0. Because applyTask then skips its
		// task branch, the end time stays 0 and the state INIT.
		if (task != null)
		{
			taskType = task.type;
			taskId = task.id;
		}

		applyTask(task);
	}

	/**
	 * Can be called again later to restamp the end time and refresh the device readings with the
	 * task's current state.
	 */
	void applyTask(AutoTestTask aCurrentTask)
	{
		if (aCurrentTask != null)
		{
			finished = aCurrentTask.finished;
			endTime = System.currentTimeMillis();
			taskResult = aCurrentTask.state;
		}
		refreshDeviceState();
	}

	private void refreshDeviceState()
	{
		batteryLevel = BatteryInfo.getLevel();
		batteryState = BatteryInfo.getStatus();
		batteryPlugged = BatteryInfo.getPlugged();

		radioOn = NetworkTools.isRadioOn();


		PhoneActivityLog phoneActivity = CoreMediator.getActivityLog();
		// Without an activity log the three profile counters keep their previous values, zero on
		// first use.
		if (phoneActivity != null)
		{
			phoneActivity.updateActiveTime();

			appUptimeSinceProfile = phoneActivity.activeSeconds;
			appRestartsSinceProfile = phoneActivity.resetCount;
			deviceRestartsSinceProfile = phoneActivity.dataResetCount;
		}

		// Memory statistics are fetched once per field, so the three numbers may come from
		// separate reads.
		memTotalPrivateDirty = NetworkTools.getMemoryStats().privateDirty;
		memTotalSharedDirty = NetworkTools.getMemoryStats().sharedDirty;
		memTotalPss = NetworkTools.getMemoryStats().pss;

		appUptime = CoreMediator.getUptimeSeconds();

	}

	/**
	 * Pipe form: ordinals for enums, 1/0 for booleans, timestamps formatted by DateUtil.
	 */
	StringBuilder buildPipeRecord()
	{
		return appendRecord("|", false, true);

	}

	/**
	 * Semicolon form: enum names, true/false, and raw millisecond timestamps. Columns match
	 * AutoTestLogger's CSV header.
	 */
	StringBuilder buildSemicolonRecord()
	{
		return appendRecord(";", true, false);
	}

	private StringBuilder appendRecord(String aSeparator, boolean aExplicitName, boolean aExplicitTime)
	{
		AutoTestTask.TaskType[] typeValues = AutoTestTask.TaskType.values();
		AutoTestTask.TaskState[] stateValues = AutoTestTask.TaskState.values();

		StringBuilder retval = new StringBuilder();

		if (aExplicitName)
		{
			// Indexing values() by the ordinal yields the same constant, so this appends its
			// string form while the other branch appends the number.
			retval.append(typeValues[taskType.ordinal()]);
		}
		else
		{
			retval.append(taskType.ordinal());
		}

		retval.append(aSeparator)
				.append(String.valueOf(taskId))
				.append(aSeparator)
				.append(formatTime(initTime, aExplicitTime))
				.append(aSeparator).append(formatTime(endTime, aExplicitTime));

		if (aExplicitName)
		{
			retval.append(aSeparator).append(String.valueOf(finished))
					.append(aSeparator).append(stateValues[taskResult.ordinal()])
					.append(aSeparator).append(typeValues[blockingTaskType.ordinal()]);
		}
		else
		{
			retval.append(aSeparator).append(finished ? "1" : "0")
					.append(aSeparator).append(taskResult.ordinal())
					.append(aSeparator).append(blockingTaskType.ordinal());
		}
		retval.append(aSeparator).append(blockingTaskId)
				.append(aSeparator).append(batteryLevel)
				.append(aSeparator).append(batteryState)
				.append(aSeparator).append(batteryPlugged);

		if (aExplicitName)
		{
			retval.append(aSeparator).append(String.valueOf(radioOn));
		}
		else
		{
			retval.append(aSeparator).append(radioOn ? "1" : "0");
		}

		retval.append(aSeparator).append(appUptimeSinceProfile)
				.append(aSeparator).append(appRestartsSinceProfile)
				.append(aSeparator).append(deviceRestartsSinceProfile)
				.append(aSeparator).append(appUptime)
				.append(aSeparator).append(memTotalPrivateDirty)
				.append(aSeparator).append(memTotalSharedDirty)
				.append(aSeparator).append(memTotalPss);
		return retval;
	}

	private String formatTime(long aTimestamp, boolean aExplicitTime)
	{
		// Raw milliseconds when aExplicitTime is false, otherwise DateUtil's formatting; e.g. an
		// unset end time of 0 appears as "0" in the semicolon form.
		return !aExplicitTime  ? String.valueOf(aTimestamp) : DateUtil.formatTimestamp(aTimestamp);
	}

	String toPipeString()
	{
		return buildPipeRecord().toString();
	}

	String toSemicolonString()
	{
		return buildSemicolonRecord().toString();
	}
}
