package com.ixvoza.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tm.corelib.ROContext;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.PreferenceStore;

/** Provides a tutorial on how to grant permissions and lets you do so using a button */
public class TutorialActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

	/**
	 * Identifies this activity's own request; results carrying another code are ignored.
	 */
	private final int	requestCode	= 111;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
	}

	/**
	 * Called when the grant permissions button is clicked.<br>
	 * Requests all required permissions that are not granted and handles the result in {@link #onRequestPermissionsResult(int, String[],
	 *int[])}.
	 * 
	 * @param view the view which was clicked
	 */
	public void grantPermissions(@SuppressWarnings("unused") View view)
	{
		// Only the permissions still missing are requested.
		ActivityCompat.requestPermissions(this, ROContext.getRequiredPermissionsNotGranted(), requestCode);
	}

	/**
	 * Checks if the request was successful.<br>
	 * Shows an informative message if permissions were not granted.<br>
	 * Redirects to the main activity if permissions were granted.<br>
	 * Redirects to the {@link NoPermissionsActivity} if permissions were not granted and the requests won't be shown.<br>
	 * Sets the apps first start flag to false.<br>
	 *
	 * @see ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == this.requestCode)
		{
			// Checks the actual state of all required permissions rather than grantResults, which
			// covers only this request.
			boolean permissionsGranted = ROContext.checkRequiredPermissions();

			if (permissionsGranted)
			{
				onPermissionsGranted();
			}
			else
			{
				// Only the first missing permission decides. No rationale after a denial means the
				// system will not show the request again, so the user is sent to
				// NoPermissionsActivity.
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, ROContext.getRequiredPermissionsNotGranted()[0]);
				if (!showRationale)
				{
					onPermissionsDenied();
				}
				else
				{
					showSnackbar(getString(R.string.vodafone_tutorial_permissions_missing));
				}
			}
			// Cleared after any result of this request, so later starts without a rationale open
			// NoPermissionsActivity instead of the tutorial.
			PreferenceStore.setFirstAppStart(false);
		}
	}

	/**
	 * Called when the exit app button is clicked.<br>
	 * Exit the app.
	 *
	 * @param view the view which was clicked
	 */
	public void exitApp(@SuppressWarnings("unused") View view)
	{
		ActivityCompat.finishAffinity(this);
	}

	/**
	 * Called to handle granted permissions. It redirects to the main activity.
	 */
	private void onPermissionsGranted()
	{
		Intent intent = new Intent(TutorialActivity.this, ActivityNavigator.getMainActivity());
		ActivityNavigator.navigate(this, intent);
		finish();
	}

	/**
	 * Called to handle denied permissions. It redirects to the {@link NoPermissionsActivity}.
	 */
	private void onPermissionsDenied()
	{
		Intent intent = new Intent(TutorialActivity.this, NoPermissionsActivity.class);
		ActivityNavigator.navigate(this, intent);
		finish();
	}

	/**
	 * Creates and shows a snackbar for the given message.
	 * 
	 * @param message the message which should be displayed
	 */
	private void showSnackbar(String message)
	{
		// R.id.root must exist in activity_tutorial as the snackbar anchor.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG);
		snackbar.show();
	}
}
