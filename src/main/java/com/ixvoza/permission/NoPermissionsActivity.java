package com.ixvoza.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tm.corelib.ROContext;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;

/**
 * Shows a warning and provides the button to open the permission management settings.
 */
public class NoPermissionsActivity extends AppCompatActivity
{
	private boolean permissionsGranted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nopermissions);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rechecked on every resume so that returning from the system settings with the
		// permissions granted leads straight into the app.
		permissionsGranted = ROContext.checkRequiredPermissions();
		redirectIfGranted();
	}

	/**
	 * Redirect to the main activity if permissions were granted.
	 */
	private void redirectIfGranted()
	{
		if (permissionsGranted)
		{
			launchApp();
		}
	}

	/**
	 * Called when the "show settings" button is clicked.<br>
	 * Shows the apps system settings where the permissions can be managed.
	 *
	 * @param view the view which was clicked
	 */
	public void showSystemSettings(@SuppressWarnings("unused") View view)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		// NEW_TASK opens the settings screen in its own task rather than on top of this activity's
		// stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Called when the exit button is clicked.<br>
	 * Exits the app.
	 *
	 * @param view the view which was clicked
	 */
	public void exitApp(@SuppressWarnings("unused") View view)
	{
		// Finishes this activity and all activities below it in the task with the same affinity.
		ActivityCompat.finishAffinity(this);
	}

	/**
	 * Launches the main activity of the app.
	 */
	private void launchApp()
	{
		Intent intent = new Intent(this, ActivityNavigator.getMainActivity());
		ActivityNavigator.navigate(this, intent);
	}
}
