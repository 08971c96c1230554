package com.ixvoza.main;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMServiceListener;

import java.util.Observable;

/**
 * Tells its observers (the info screen) when the monitoring service has started or stopped. It is
 * the core's service listener, registered when it is first used; the core calls it on the main
 * thread.
 */
public class ServiceMonitor extends Observable implements TMServiceListener
{
	private static ServiceMonitor instance;

	public static synchronized ServiceMonitor getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceMonitor();
			CoreMediator.getInstance().setServiceListener(instance);
		}
		return instance;
	}

	/**
	 * Has every observer read the service state again.
	 */
	public void refresh()
	{
		setChanged();
		notifyObservers();
	}

	@Override
	public void onServiceStarted()
	{
		refresh();
	}

	@Override
	public void onServiceTerminated()
	{
		refresh();
	}
}
