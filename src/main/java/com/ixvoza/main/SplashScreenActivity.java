package com.ixvoza.main;

import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.netperform.full.R;
import com.ixvoza.permission.PermissionHandlingActivity;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.TextViewValidate;

/**
 * This activity displays the splash screen.
 */
public class SplashScreenActivity extends PermissionHandlingActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showSplashLayout();
	}

	/**
	 * shows the splash screen layout with its loading text
	 */
	private void showSplashLayout()
	{
		setContentView(R.layout.activity_splashscreen);

		String text = getString(R.string.vodafone_splashscreen_loading) + " AppName";
		TextViewValidate tv = (TextViewValidate) findViewById(R.id.splashLoading);
		tv.setText(text);
	}

	@Override
	public void onResume()
	{
		// Must run first: it sets the permission state that hasPermissions reads below.
		super.onResume();


		// if no permissions were granted do nothing in this activity
		if (!hasPermissions())
		{
			// When permissions are missing, super.onResume has already opened the tutorial or
			// no-permissions screen and finished this activity.
			return;
		}

		final Intent intent = new Intent(SplashScreenActivity.this, ActivityNavigator.getMainActivity());
		// Keeps the splash visible for about 500 ms. The switch runs in finally, so an interrupted
		// sleep still opens the main activity.
		Thread background = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Thread will sleep (as parameter in msec)
					sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// done with sleep stop splash-screen and start main-activity
					SplashScreenActivity.this.startActivity(intent);
					SplashScreenActivity.this.finish();
				}
			}
		};
		// Start thread
		background.start();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the splash finishes it, so back navigation does not return to it.
		finish();
	}
}
