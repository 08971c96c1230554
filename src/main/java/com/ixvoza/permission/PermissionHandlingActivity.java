package com.ixvoza.permission;

import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.tm.corelib.ROContext;
import com.lanberio.util.Logger;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.PreferenceStore;

/**
 * This activity provides the permission handling logic for other activities.
 *
 */
public abstract class PermissionHandlingActivity extends AppCompatActivity
{
	/** this log tag */
	protected final String logTag = createLogTag();
	/** true if permissions were granted, false otherwise */
	private boolean permissionsGranted;

	/**
	 * checks the permissions and redirects to the correct activity if necessary.
	 */
	@Override
	@CallSuper
	protected void onResume()
	{
		super.onResume();
		// Subclasses read the result through hasPermissions, so they must call super.onResume
		// before using it.
		permissionsGranted = checkPermissions();
	}

	/**
	 * Checks for the required permissions. If some are missing, redirects you to a specific activity, depending on
	 * whether a rationale should be shown for the missing permissions and whether this is the first start of the app.
	 * 
	 * @return true if none of the required permission are missing, false otherwise
	 */
	private boolean checkPermissions()
	{
		Logger.verbose(logTag, "checking for permissions");

		boolean allPermissionsGranted = ROContext.checkRequiredPermissions();
		if (!allPermissionsGranted)
		{
			String[] permissionsNotGranted = ROContext.getRequiredPermissionsNotGranted();
			for (String permission : permissionsNotGranted)
			{
				// The first missing permission decides: a pending rationale for it, or the first app
				// start, opens the tutorial; otherwise the no-permissions screen opens. Either returns
				// at once.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) || PreferenceStore.getFirstAppStart())
				{
					openTutorial();
					finish();
					return allPermissionsGranted;
				}
				else
				{
					openNoPermissions();
					finish();
					return allPermissionsGranted;
				}
			}
		}

		return allPermissionsGranted;
	}

	/**
	 * opens the tutorial
	 */
	private void openTutorial()
	{
		Intent intent = new Intent(PermissionHandlingActivity.this, TutorialActivity.class);
		ActivityNavigator.navigate(this, intent);
	}

	/**
	 * opens the no permissions activity
	 */
	private void openNoPermissions()
	{
		Intent intent = new Intent(PermissionHandlingActivity.this, NoPermissionsActivity.class);
		ActivityNavigator.navigate(this, intent);
	}

	/**
	 * Returns if all required permissions are granted.
	 * 
	 * @return true if all permissions are granted, false otherwise
	 */
	protected boolean hasPermissions()
	{
		return permissionsGranted;
	}

	/**
	 * Creates the {@link #logTag}. not {@code null}
	 * 
	 * @return the log tag
	 */
	protected String createLogTag()
	{
		// Runs during field initialization, before subclass fields are set, so overrides must not
		// depend on them. Example: SplashScreenActivity gets "NP.SplashScreenActivity".
		return "NP." + getClass().getSimpleName();
	}
}
