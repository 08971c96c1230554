/*
 * Holds the ordered list of automatic-test tasks with three flags and persists them in the
 * preferences as Base64-encoded JSON. serialize and parseTasks mirror each other: flags go out as
 * "1"/"0" strings and tasks as the array under "KEY_TASKS". Each task is built by its own toJson
 * or JSON constructor. toDebugString renders the same state plus the version in a compact brace
 * form.
 */
package com.tm.autotest;

import android.util.Base64;

import com.tm.prefs.PrefStore;
import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskQueue
{
	public boolean queued;
	public boolean wakelockOn;
	public List<AutoTestTask> tasks; // The tasks to run
	private final int version;
	public boolean logEnabled; // Whether the LogCat is enabled or not


	public TaskQueue()
	{

		super();
		this.queued = false;
		this.wakelockOn = false;
		this.tasks = new ArrayList<>();
		this.logEnabled = false;

		this.version = 4;
	}


	public void clearTasks()
	{
		if (tasks != null && !tasks.isEmpty())
		{
			tasks.clear();
		}
		queued = false;
	}

	public void addTask(AutoTestTask aTask)
	{
		if (tasks == null)
		{
			tasks = new ArrayList<>();
		}

		tasks.add(aTask);
	}

	/**
	 * Stores the serialized queue in the preferences.
	 */
	public void saveToPrefs()
	{
		PrefStore.setAutotestCfg(serialize());
	}

	/**
	 * Restores the queue from the preferences.
	 *
	 * @return whether any task has been loaded or not.
	 */
	public boolean loadFromPrefs()
	{
		String value = PrefStore.getAutotestCfg();
		// A missing or empty stored value returns false without touching the current state.
		return value != null && value.length() > 0 && parseTasks(value);
	}

	private boolean parseTasks(String aSerializedTasks)
	{
		boolean retval = false;

		try
		{
			String text = new String(Base64.decode(aSerializedTasks, Base64.NO_WRAP));
			JSONObject wrapper = new JSONObject(text);


			// optInt converts the "1"/"0" strings written by serialize, and any other value counts
			// as off; the flags are set even if no task follows.
			this.queued = wrapper.optInt("KEY_TASKS_QUEUED", 0) == 1;
			this.wakelockOn = wrapper.optInt("KEY_TASKS_WAKELOCK_ON", 0) == 1;
			this.logEnabled = wrapper.optInt("KEY_LOG_ENABLED", 0) == 1;

			if (wrapper.has("KEY_TASKS"))
			{
				JSONArray jsonArray = wrapper.getJSONArray("KEY_TASKS");
				if (jsonArray != null && jsonArray.length() > 0)
				{
					// Tasks are appended to those already in the list. The result is true only
					// when at least one was added, so a stored queue with an empty array still
					// returns false.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject taskCfg = jsonArray.getJSONObject(i);
						AutoTestTask task = new AutoTestTask(taskCfg);

						if (task != null)
						{
							addTask(task);
							retval = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			 // A decode or parse failure is counted; flags and tasks read before it stay applied.
			 CoreMediator.countException(ex);
		}


		return retval;
	}

	private String serialize()
	{
		String retval = "";
		try
		{

			JSONObject wrapper = new JSONObject();

			wrapper.put("KEY_TASKS_QUEUED", queued ? "1" : "0");
			wrapper.put("KEY_TASKS_WAKELOCK_ON", wakelockOn ? "1" : "0");
			wrapper.put("KEY_LOG_ENABLED", logEnabled ? "1" : "0");

			// An empty list omits "KEY_TASKS" altogether, which parseTasks reads as no tasks.
			if (tasks != null && !tasks.isEmpty())
			{
				JSONArray taskArray = new JSONArray();
				for (AutoTestTask task : tasks)
				{
					JSONObject taskWrapper = task.toJson();
					if (taskWrapper != null)
					{
						taskArray.put(taskWrapper);
					}
				}
				wrapper.put("KEY_TASKS", taskArray);

			}

			// If anything above throws, the empty string is returned, and loadFromPrefs treats
			// that as nothing stored.
			retval = Base64.encodeToString(wrapper.toString().getBytes(), Base64.NO_WRAP);
		}
		catch (Exception ex)
		{
			 CoreMediator.countException(ex);
		}

		return retval;
	}

	String toDebugString()
	{
		StringBuilder outString = new StringBuilder();

		outString
				.append("v{").append(version).append("}")
				.append("qe{").append(queued ? "1" : "0").append("}")
				.append("wl{").append(wakelockOn ? "1" : "0").append("}")
				.append("log{").append(logEnabled ? "1" : "0").append("}");

		if (tasks != null && !tasks.isEmpty())
		{
			for (int i = 0; i < tasks.size(); i++)
			{
				// Each task is wrapped with its index, e.g. t0{...}t1{...}.
				outString.append("t").append(i).append("{");
				tasks.get(i).appendTo(outString);
				outString.append("}");
			}
		}

		return outString.toString();
	}

}
