/*
 * Sends a collected status message to the server as an auto test task, first checking the run
 * conditions of the task's data transmission config. run checks network, battery, radio type and
 * the delay since the last transmission, and on any failure marks the task RUN_CONDITION_FAILED
 * and aborts it. Otherwise it reports the start, builds the message from the monitor's status and
 * the auto test manager, and starts a network request with itself as the response listener. A
 * server response finishes the task and stores the transmission time that the delay check reads on
 * the next run, while a message aborts it.
 */
package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.autotest.AutoTestTask.TaskResult;
import com.tm.autotest.AutoTestTask.TaskState;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefStore;
import com.lanberio.util.NetworkRequests;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.ServerHelperResponseListener;
import com.lanberio.util.ServerRequestConfig;

import org.json.JSONObject;

public class TransmissionTask implements ServerHelperResponseListener
{
	/**
	 * Nulled by cancel, after which no server callback reaches the controller.
	 */
	private AutoTestTaskListener listener;
	private AutoTestTask task;
	/**
	 * Stays null when the task or listener is null; each check then treats it as having no
	 * constraint.
	 */
	private DataConfig conditions;

	@Override
	public void onResponse(JSONObject response)
	{
		// The state is set before the listener runs, so the finished record carries SUCCESS; the
		// stored time is later read by checkDataDelay.
		task.state = TaskState.SUCCESS;
		if(listener != null)
			listener.onTaskFinished(task);

		//save the time of transmission of the data
		PrefStore.setAutoTestMsgTrans(System.currentTimeMillis());
	}

	@Override
	public void onMessage(String message)
	{
		// Aborts without changing the task's state.
		if(listener != null)
			listener.onTaskAborted(task);
	}

	@Override
	public void onFailure()
	{
	}

    @Override
    public void onTimestamp(long timestamp)
    {
    }

	@Override
	public void onDelay(long delay)
	{
	}


	public TransmissionTask(AutoTestTaskListener listener, AutoTestTask task)
	{
		this.task = task;
		this.listener = listener;

		// Both fields are stored even when one is null; only conditions is skipped.
		if(this.task == null || this.listener == null)
			return;
		conditions = this.task.dataTransConfig;
	}

	public void start()
	{
	}

	/**
	 * Stops reporting: a server answer arriving after this no longer finishes or aborts the task.
	 */
	public void cancel()
	{
		listener = null;
	}

    public void run()
    {
		TaskResult result = checkRunConditions();

		// A failed condition is stored as the task's result and the task is aborted without any
		// request being sent.
		if(result != TaskResult.PASSED)
		{
			if(task != null)
			{
				task.state = TaskState.RUN_CONDITION_FAILED;
                task.result = result;
				if(listener != null)
					listener.onTaskAborted(task);
			}
			return;
		}

		if(CoreMediator.getInstance() == null)
			return;

        StringBuilder sb = new StringBuilder(500000);
        Monitor monitor = CoreMediator.getMonitor();
		if (monitor == null)
			return;

		// The start is reported before the message is built, so the controller counts the attempt
		// even if the request fails later.
		if(listener != null)
			listener.onTaskStarted(task);

        monitor.appendStatus(sb);
        monitor.getAutoTestManager().appendTo(sb);

        ServerRequestConfig requestConfig = ServerRequestConfig.createMode4Code102();
        requestConfig.message = sb.toString();
        requestConfig.listener = this;
		if(conditions != null)
			requestConfig.retryCount = conditions.getTimeout();
        NetworkRequests.startTask(requestConfig);
    }

	/**
	 * Runs the checks in order (network, battery, RAT family, RAT subtype, excluded RATs, delay)
	 * and returns the first result that is not PASSED.
	 */
	private TaskResult checkRunConditions()
	{
		if(!NetworkTools.isNetworkConnected())
			return TaskResult.FAILED_REASON_RADIO_OFF;

		TaskResult result = checkBattery();
        if(result != TaskResult.PASSED) return result;

        result = checkRatFamily();
		if(result != TaskResult.PASSED) return result;
        else
        {
            result = checkRatSubtype();
            if(result != TaskResult.PASSED) return result;
            result = checkExcludedRats();
            if(result != TaskResult.PASSED) return result;
            result = checkDataDelay();
            if(result != TaskResult.PASSED) return result;
        }

		return TaskResult.PASSED;
	}

	/**
	 * All given excluded RAT combinations must not be set
	 */
	private TaskResult checkExcludedRats()
	{
		int[] rats = new int[0];
		if(conditions != null)
			rats = conditions.getExcludedRats();

		// The excluded list is checked only while mobile data is active, so on any other
		// connection it always passes.
		if(rats.length == 0)
			return TaskResult.PASSED;
		else if(NetworkTools.isMobileNetworkActive())
		{
			int rattype = NetworkTools.getNetworkType();
			for(int i=0; i< rats.length; i++)
			{
				if( rats[i] == rattype)
					return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
			}
		}

        return TaskResult.PASSED;
    }

    private TaskResult checkDataDelay()
    {
    	long lastTrans = PrefStore.getAutoTestMsgTrans();
    	long diff = System.currentTimeMillis() - lastTrans;
		long delay = -1;
		if(conditions != null) delay = conditions.getTransDelay();

		// delay defaults to -1, so any non-negative gap passes; e.g. with delay 60000 and the last
		// transmission 30000 ms ago, 30000 > 60000 is false and the task fails with
		// FAILED_DATA_TRANS_DELAY.
		if(diff > delay)
    		return TaskResult.PASSED;
		else
			return TaskResult.FAILED_DATA_TRANS_DELAY;
	}

	/**
	 * Given RAT family constraint (-1 for none) must be satisfied
	 */
	private TaskResult checkRatFamily()
	{
		int family = -1;
		if(conditions != null)
			family = conditions.getRatFamily();

		// A set family passes only when mobile data is active and the current network type falls
		// into that group.
		if(family == -1)
			return TaskResult.PASSED;
		else if(NetworkTools.isMobileNetworkActive()
		&& NetworkTools.getNetworkTypeGroup(NetworkTools.getNetworkType()) == family)
			return TaskResult.PASSED;
		else
			return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	/**
	 * Given RAT subtype constraint (-1 for none) must be satisfied
	 */
	private TaskResult checkRatSubtype()
	{
		int rat = -1;
		if(conditions != null)
			rat = conditions.getRatSubtype();

		// A set subtype must equal the current network type exactly, and mobile data must be
		// active.
		if(rat == -1)
			return TaskResult.PASSED;
		else if(NetworkTools.isMobileNetworkActive()
		&&  NetworkTools.getNetworkType() == rat)
			return TaskResult.PASSED;
		else
			return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	private TaskResult checkBattery()
    {
		int configLimit = -1;
		if(conditions != null) configLimit = conditions.getBatteryLimit();
		if(configLimit == -1) return TaskResult.PASSED;

        TaskResult result;
        int batteryChargingStatus = BatteryInfo.getPlugged();
        int batteryLevel = BatteryInfo.getLevel();

		// A level equal to the limit passes; e.g. with limit 20, level 15 fails unless the device
		// is plugged in by AC, USB or wireless.
		if (batteryLevel < configLimit)
        {
            // a low battery is accepted while the device is plugged in
            if (batteryChargingStatus == BatteryManager.BATTERY_PLUGGED_AC
            ||  batteryChargingStatus == BatteryManager.BATTERY_PLUGGED_USB
            ||  batteryChargingStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            {
                result = TaskResult.PASSED;
            }
            else
            {
                result = TaskResult.FAILED_REASON_BATTERY_LEVEL;
            }
        }
        else
        {
            result = TaskResult.PASSED;
        }
        return result;
    }
}
