package com.ixvoza.main;

import android.app.Application;
import android.content.res.Configuration;

import com.ixvoza.settings.LocaleHelper;
import com.tm.config.PermissionChecker;
import com.tm.corelib.ROContext;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

/**
 * Starts the monitoring core with the app's configuration, applies the locale and starts the
 * monitoring service again when the user has opted in (or the configuration opts in).
 */
public class NetPerformApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			CoreConfig config = ConfigLoader.loadConfig(this, "core.default");
			CoreMediator mediator = CoreMediator.getInstance(this, config);
			mediator.start();
			PermissionChecker.initialize();

			LocaleHelper.applyLocale(this, null);

			if (mediator.shouldRunService())
			{
				ROContext.startService();
			}
		}
		catch (Exception e)
		{
			ROContext.onException(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		LocaleHelper.applyLocale(this, newConfig);
	}
}
