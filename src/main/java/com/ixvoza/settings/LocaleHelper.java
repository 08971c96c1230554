package com.ixvoza.settings;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.tm.corelib.ROContext;
import com.ixvoza.util.PreferenceStore;

import java.util.Locale;

/**
 * resolves the locale and provides the applyLocale method for setting the locale
 */
public abstract class LocaleHelper
{

	/**
	 * try to resolve the locale
	 *
	 * @param context
	 *            the base context of the application
	 * @param cfg
	 *            the Configuration object used to resolve the locale (optional)
	 * @return the resolved locale or null
	 */
	private static Locale resolveLocale(Context context, Configuration cfg)
	{

		Locale resolved = null;

		if (cfg != null)
		{
			try
			{
				String language = null;
				String region = null;

			// 1. use the mcc of the configuration
				int mcc = cfg.mcc;

			// if the configuration has no mcc use the stored one
			if (mcc <= 0)
			{
				// An mcc of 0 or less means the configuration carries none, so the stored mcc is
				// used instead.
				mcc = PreferenceStore.getDeviceMcc();
			}

			// Only this mcc yields a language. Region is never assigned, so resolved holds a
			// language alone or stays null.
			if (mcc == 276)
			{
				language = "sq";
			}

				// 2. create resolved locale
				if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(region))
				{
					resolved = new Locale(language, region);
				}
				else if (!TextUtils.isEmpty(language))
				{
					resolved = new Locale(language);
				}
			}
			catch (Exception e)
			{
				ROContext.onException(e);
			}
		}

		return resolved;
	}

	/**
	 * applies the resolved locale to the resources of the application
	 *
	 * @param application
	 *          the application to work on or null
	 * @param configuration
	 *          the Configuration object used to resolve the locale (optional)
	 */
	public static void applyLocale(Application application, Configuration configuration)
	{
		if (application != null)
		{
			try
			{
				Context context = application.getBaseContext();
				if (context != null)
				{

			// Without a passed configuration, the current resources configuration is used.
			if (configuration == null)
			{
				configuration = context.getResources().getConfiguration();
			}

					if (configuration != null)
					{
						Locale resolved = resolveLocale(context, configuration);
						if (resolved != null)
						{
							String languageCode = resolved.getLanguage();
							// Updates only when the language differs, so repeated calls with the
							// same result change nothing.
							if (configuration.locale != null && !TextUtils.isEmpty(languageCode) && !languageCode.equalsIgnoreCase(configuration.locale.getLanguage()))
							{
								// setDefault changes the default locale for the whole process, not
								// only these resources.
								Locale.setDefault(resolved);

								// A copy is changed, so the passed configuration stays untouched.
								Configuration toSet = new Configuration(configuration);
								toSet.locale = resolved;

								context.getResources().updateConfiguration(toSet, context.getResources().getDisplayMetrics());
					}
				}
					}
				}
			}
			catch (Exception e)
			{
				ROContext.onException(e);
			}
		}
	}
}
