/*
 * Holds one test task's settings (type, id, random index, execution period, timeout, wake-lock
 * flag and one optional config per task type) together with its run state. The JSON constructor
 * and toJson use the same keys, so a task saved with toJson can be rebuilt by the constructor, and
 * the two must change together. The type is stored as its enum ordinal, so reordering TaskType
 * changes what saved tasks mean. reset returns the run state to INIT between runs.
 */
package com.tm.autotest;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base type of testing task that can be performed
 *
 */
public class AutoTestTask
{
	// persistence
	private final String keyType = "KEY_TASK_TYPE";
	private final String keyId = "KEY_TASK_ID";
	private final String keyRandomIdx = "KEY_TASK_RANDOM_IDX";
	private final String keyExecutionPeriod = "KEY_TASK_EXECUTION_PERIOD";
	private final String keyTimeoutSec = "KEY_TASK_TIME_OUT_SEC";
	private final String keyWakelockOn = "KEY_TASK_WAKELOCK_ON";
	private final String keyCallConfig = "KEY_TASK_CALL_CONFIG";
	private final String keyStConfig = "KEY_TASK_ST_CONFIG";
	private final String keyDataTransConfig = "KEY_TASK_DATA_TRANS_CONFIG";
	protected TaskType type;
	public long id;
	public long executionPeriod;

	public enum TaskType {
		UNDEFINED,
		AUTOSPEEDTEST,
		CALLEVENT,
		DATA_TRANSMISSION_TASK
	}

	public static enum TaskResult {
		PASSED,
		FAILED_REASON_BATTERY_LEVEL,
		FAILED_REASON_PLUGGED_STATE,
		FAILED_REASON_RADIO_OFF,
		FAILED_PERMISSION_REQUIRED,
		FAILED_DATA_TRANS_NETWORK_TYPE,
		FAILED_DATA_TRANS_DELAY
	}

	public static enum TaskState {
		INIT,
		SUCCESS,
		BLOCKED,
		EXTERNAL_TIMEOUT,
		RUN_CONDITION_FAILED,
		INNER_EXCEPTION
	}

	private String packageName = "com.tm.autotest";
	boolean executing = false;
	boolean finished = false;
	CallConfig callConfig;
	AutoSpeedConfig stConfig;
	private int randomIndex = 0;
	Thread thread = null;
	TimeoutTask timeoutTask = null;
	/**
	 * -1 means no timeout; TimeoutTask skips waiting in that case.
	 */
	public long timeoutSec = -1;
	public boolean wakeLockOn = false;

	public AutoTestTask.TaskState state = TaskState.INIT;
	public AutoTestTask.TaskResult result = TaskResult.PASSED;
	public int errorCode = -1;
	public DataConfig dataTransConfig;
	TaskRecord extraData;



	/**
	 * Json based task builder.
	 */
	public AutoTestTask(JSONObject jo)
	{
		try {
			if (jo.has(keyType)) {
				int tt = jo.getInt(keyType);
				// An ordinal outside TaskType throws here and lands in the outer catch, so type
				// stays null and none of the later keys are read.
				type = TaskType.values()[tt];
			}

			// A failure on one key ends this block, so keys read before it keep their values and
			// the rest keep their defaults.
			try {
				if (jo.has(keyId)) {
					id = jo.getLong(keyId);
				}
				if (jo.has(keyRandomIdx)) {
					randomIndex = jo.getInt(keyRandomIdx);
				}
				if (jo.has(keyExecutionPeriod)) {
					executionPeriod = jo.getLong(keyExecutionPeriod);
				}
				if (jo.has(keyTimeoutSec)) {
					timeoutSec = jo.getLong(keyTimeoutSec);
				}
				if (jo.has(keyCallConfig)) {
					callConfig = new CallConfig(jo.getJSONObject(keyCallConfig));
				}
				if (jo.has(keyStConfig)) {
					stConfig = new AutoSpeedConfig(jo.getJSONObject(keyStConfig));
				}
				if (jo.has(keyDataTransConfig)) {
					dataTransConfig = new DataConfig(jo.getJSONObject(keyDataTransConfig));
				}

				if (jo.has(keyWakelockOn)) {
					// Only a stored 1 turns the wake lock on; any other number, or a value optInt
					// cannot read, gives false.
					wakeLockOn = (jo.optInt(keyWakelockOn, 0) == 1);
				}

			} catch (Exception e) {
				CoreMediator.countException(e);
			}

		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}


	public void reset()
	{
		// The pending timeout watcher is cancelled before its reference is dropped, since no other
		// field points to it afterwards.
		if (timeoutTask != null) {
			timeoutTask.cancel(true);
		}

		timeoutTask = null;
		thread = null;
		state = TaskState.INIT;
		finished = false;
		executing = false;
	}


	String buildKey()
	{
		// For example, type CALLEVENT with randomIndex 3 gives "com.tm.autotest.CALLEVENT.3"; type
		// must not be null.
		return packageName + "." + type.toString() + "." + randomIndex;
	}


	public JSONObject toJson()
	{
		JSONObject jo = new JSONObject();

		try {
			// type must be set, because ordinal() on null throws an exception that this catch does
			// not handle.
			jo.put(keyType, type.ordinal());
			jo.put(keyId, id);
			jo.put(keyRandomIdx, randomIndex);
			jo.put(keyExecutionPeriod, executionPeriod);
			jo.put(keyTimeoutSec, timeoutSec);
			jo.put(keyWakelockOn, wakeLockOn ? 1 : 0);

			if (stConfig != null) {
				jo.put(keyStConfig, stConfig.toJson());
			}
			if (callConfig != null) {
				jo.put(keyCallConfig, callConfig.toJson());
			}
			if (dataTransConfig != null) {
				jo.put(keyDataTransConfig, dataTransConfig.toJson());
			}
		} catch (JSONException e) {
			CoreMediator.countException(e);
		}

		return jo;
	}


	String appendTo(StringBuilder tape)
	{
		// For example, type ordinal 2, id 7, period 60000, no timeout and wake lock off give
		// "tt{2}ti{7}rnd{0}ex{60000}to{-1}wl{0}".
		tape.append("tt{").append(type.ordinal()).append("}") //
				.append("ti{").append(id).append("}") //
				.append("rnd{").append(randomIndex).append("}") //
				.append("ex{").append(executionPeriod).append("}") //
				.append("to{").append(timeoutSec).append("}") //
				.append("wl{").append(wakeLockOn ? "1" : "0").append("}");

		// add details
		if (stConfig != null) {
			stConfig.appendTo(tape);
		}
		if (callConfig != null) {
			callConfig.appendDescription(tape);
		}
		if (dataTransConfig != null) {
			dataTransConfig.appendTo(tape);
		}

		// Returns the whole builder, including anything it held before this task was appended.
		return tape.toString();
	}


	public TaskType getType()
	{
		return type;
	}
}
