/*
 * Shows one history entry on a map and lets the user ask the list to delete it. onCreate checks
 * that Play services are available, inflates a MapView into the layout container and enables the
 * my-location layer. Each lifecycle callback is forwarded to that MapView when it exists. Each
 * onResume rebuilds the entry from the list's intent extras, binds it into the row at the top and
 * drops a marker at its adjusted position. The delete menu item returns result 321 with the entry
 * time, which SpeedTestHistoryActivity matches to select and delete rows.
 */
package com.ixvoza.speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tm.corelib.ROContext;
import com.tm.settings.NetworkConfig;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;

public class SpeedTestHistoryMapActivity extends ToolbarActivity {

	private MapView mapView;
	/**
	 * Rebuilt from the intent in onResume; finishWithDelete reads its time.
	 */
	private SpeedTestHistoryEntry entry;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		try {
			setContentView(R.layout.activity_speedtest_history_mapview);
			setupToolbar();
			showUpButton();
			removeToolbarLogo();

			// A recoverable problem shows the services error dialog and keeps the screen open
			// without a map, so mapView stays null and the null checks below skip all map work;
			// any other failure closes the screen.
			final int status = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (status != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
					GooglePlayServicesUtil.getErrorDialog(status, this, 9000)
							.show();
				} else {
					finish();
				}
			} else {
				final ViewGroup layout = (ViewGroup) findViewById(R.id.mapViewLayout);
				final RelativeLayout gmapView = (RelativeLayout) LayoutInflater
						.from(this).inflate(R.layout.elem_mapview_api_v2, null);

				this.mapView = (MapView) gmapView.findViewById(R.id.map);

				try {
					MapsInitializer.initialize(this);
				} catch (Exception e) {
					ROContext.onException(e);
				}

				if (this.mapView != null) {
					// The MapView must receive onCreate before the other lifecycle calls that the
					// overrides below forward.
					this.mapView.onCreate(icicle);
				}

				// The container's existing children are replaced by the inflated map layout.
				layout.removeAllViews();
				layout.addView(gmapView);

				setMyLocationEnabled(true);
			}
		} catch (Exception e) {
			// Any failure while building the screen is reported and the screen closes.
			ROContext.onException(e);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.mapView != null) {
			this.mapView.onResume();
		}

		try {
			Intent intent = getIntent();

			new TabNavigator(this).selectTab(0);
			// The title the history list passes, read as HowToActivity reads it.
			if (intent.hasExtra("newLabel")) {
				setToolbarTitle(intent.getStringExtra("newLabel"));
			}

			// The entry is read before the marker is placed. A failure in either step, such as a
			// non-numeric ping string, is reported instead of crashing the screen.
			readEntryFromIntent(intent);
			showEntryMarker(intent);

		} catch (Exception e) {
			ROContext.onException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes markers and the two map listeners before the MapView itself is destroyed.
		clearMap();

		if (this.mapView != null) {
			this.mapView.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.mapView != null) {
			this.mapView.onPause();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (this.mapView != null) {
			this.mapView.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		if (this.mapView != null) {
			this.mapView.onSaveInstanceState(icicle);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.deleteEntry) {
			finishWithDelete();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Relies on the entry set by onResume; result 321 and the entryTS extra are what the history
	 * list's onActivityResult expects.
	 */
	private void finishWithDelete() {
		Intent data = new Intent();
		data.putExtra("entryTS", entry.getTime());
		setResult(321, data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_st_history_map, menu);
		return true;
	}

	private void setMyLocationEnabled(boolean enabled) {
		if (this.mapView != null && enabled) {
			GoogleMap gmap = this.mapView.getMap();
			if (gmap != null) {
				gmap.getUiSettings()
						.setMyLocationButtonEnabled(enabled);
				gmap.setMyLocationEnabled(enabled);
			}
		}
	}

	private void showEntryMarker(final Intent intent) {
		if (intent != null) {
			if (this.mapView != null) {
				GoogleMap gmap = this.mapView.getMap();

				final double latitude = intent.getDoubleExtra(
						"st.loc.lat", 0);
				final double longitude = intent.getDoubleExtra(
						"st.loc.lon", 0);

				// Both coordinates pass through NetworkConfig's adjust methods before use, and a
				// missing extra reads as 0.
				final double adjLAT = NetworkConfig.getInstance().adjustLatitude(latitude);
				final double adjLON = NetworkConfig.getInstance().adjustLongitude(longitude);

				gmap.addMarker((new MarkerOptions()).position(new LatLng(adjLAT, adjLON)));
				moveCamera(adjLAT, adjLON);
			}
		}
	}


	private void clearMap() {
		if (this.mapView != null) {
			GoogleMap gmap = this.mapView.getMap();
			if (gmap != null) {
				gmap.clear();
				gmap.setOnInfoWindowClickListener(null);
				gmap.setOnCameraChangeListener(null);
			}
		}
	}

	private void moveCamera(double lat, double lon) {
		if (this.mapView != null) {
			if (this.mapView.getMap() != null) {
				GoogleMap gmap = this.mapView.getMap();

				// Zooms to six levels below the map's maximum, truncated to an int first; a
				// maximum of 21.0 gives 15.
				int zoom = (int) gmap.getMaxZoomLevel();
				zoom -= 6;

				gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
			}
		}
	}

	/**
	 * Missing numeric extras default to 0, and an empty or "N/A" ping becomes 0. The single ping
	 * value fills the HTTP and ICMP minimum and the minimum the row shows.
	 */
	private void readEntryFromIntent(Intent intent) {
		entry = new SpeedTestHistoryEntry();

		entry.setLatitude(intent.getDoubleExtra(
				"st.loc.lat", 0));
		entry.setLongitude(intent.getDoubleExtra(
				"st.loc.lon", 0));
		entry.setNetwork(intent
				.getStringExtra("st.network.type"));
		entry.setSpeedDownlink(intent.getIntExtra(
				"st.dl.raw", 0));
		entry.setSpeedUplink(intent.getIntExtra(
				"st.ul.raw", 0));
		entry.setTime(intent.getLongExtra("st.time.timestamp", 0));
		entry.setNetworkDetail(intent
				.getStringExtra("st.network.detail"));

		String pingStr = intent
				.getStringExtra("st.ping.raw");
		double ping = 0;
		if (pingStr != null && pingStr.length() > 0 && !pingStr.equals("N/A")) {
			ping = Double.valueOf(pingStr);
		}
		entry.setHttpPingMin(ping);
		entry.setICMPPingMin(ping);
		entry.setPingMin(ping);

		// Tapping the entry row closes the map and returns to the list.
		final RelativeLayout entryView = (RelativeLayout) findViewById(R.id.entry);
		entryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The row is bound through SpeedTestHistoryViews.bindHistoryRow from a wrapped item, with
		// the values rebuilt above.
		SpeedTestHistoryViews.bindHistoryRow(entryView, new SpeedTestHistoryItem(entry),
				getApplicationContext());
	}
}
