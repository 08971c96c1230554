/*
 * Lists stored speed test results and lets the user open one on a map or select several for
 * deletion. sortBy rebuilds the rows from SpeedTestStore using the sort code saved in
 * PreferenceStore, and each row wraps an entry in a SpeedTestHistoryItem whose selected flag
 * drives deletion. The list has two listener sets. In normal mode a click opens
 * SpeedTestHistoryMapActivity and a long click enters selection mode; setupSelectionListener swaps
 * in checkbox toggling until onSelectionEnded restores the normal set. Deletion removes rows from
 * the adapter at once, but from the store only when the undo snackbar closes without its action.
 * The map screen can also ask for a deletion through its activity result.
 */
package com.ixvoza.speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.speedtest.SpeedTestStore;
import com.tm.stlib.ROSTEntryComparator;
import com.lanberio.util.Logger;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.DialogHelper;
import com.ixvoza.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SpeedTestHistoryActivity extends ToolbarActivity {

	private ListView listView;
	private SpeedTestHistoryAdapter adapter;

	/**
	 * Set by setSelectionMode(true) and cleared by onSelectionEnded; updateDeleteButton and the
	 * selection click handler need it to be non-null.
	 */
	private SpeedTestActionModeCallback actionMode;

	/**
	 * Blocks the sort handlers while rows are being selected.
	 */
	private boolean selectionMode = false;

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);

		setContentView(R.layout.activity_speedtest_history);

		setupToolbar();
		showUpButton();
		removeToolbarLogo();

		listView = (ListView) findViewById(R.id.list);

		adapter = new SpeedTestHistoryAdapter(getApplicationContext(),
				R.layout.elem_speedtest_history_entry,
				SpeedTestHistoryActivity.this);
		listView.setAdapter(adapter);

		// The first load is posted 250 ms later rather than run inline, so it happens after
		// onCreate has returned.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {

				reloadEntries();
			}
		}, 250);

		setupListListeners();

		findViewById(R.id.checkBoxSelectAll).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectAll();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		new TabNavigator(this).selectTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_st_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.select) {
			setSelectionMode(true);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Installs the normal-mode listeners; onSelectionEnded calls it again to replace the
	 * selection-mode click handler.
	 */
	private void setupListListeners() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// The pressed row is selected before setSelectionMode, so the action mode title
				// already counts it, giving 1 on a fresh selection.
				adapter.getItemAt(pos).setSelected(true);
				setSelectionMode(true);
				updateDeleteButton();
				// Keeps the select-all checkbox in step: it is unchecked while any row is
				// unselected and checked once all rows are, so selecting the only row of a one-row
				// list checks it.
				if (adapter.countSelected() < adapter.getCount()) {
					((CheckBox) findViewById(R.id.checkBoxSelectAll))
							.setChecked(false);
				} else if (adapter.countSelected() == adapter.getCount()) {
					adapter.selectAll();
					((CheckBox) findViewById(R.id.checkBoxSelectAll))
							.setChecked(true);
				}
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {

				// Outside selection mode a click passes the entry's fields to the map screen as
				// extras, and the map activity rebuilds its own entry from them.
				SpeedTestHistoryEntry entry = adapter.getItemAt(pos)
						.getSpeedTestResult();

				try {
					Intent mapIntent = new Intent(getApplicationContext(),
							SpeedTestHistoryMapActivity.class);

					mapIntent
							.putExtra("st.loc.lat",
									entry.getLatitude());
					mapIntent
							.putExtra("st.loc.lon",
									entry.getLongitude());
					mapIntent.putExtra(
							"st.network.type",
							entry.getNetwork());
					mapIntent.putExtra(
							"st.dl.raw",
							entry.getSpeedDownlink());
					mapIntent
							.putExtra("st.ul.raw",
									entry.getSpeedUplink());
					mapIntent.putExtra("st.time.timestamp",
							entry.getTime());
					mapIntent.putExtra(
							"st.network.detail",
							entry.getNetworkDetail());
					// A zero minimum ping is sent as the text N/A, otherwise as the truncated
					// integer, so 37.8 becomes "37"; the map screen turns N/A back into 0.
					double pingValue = entry.getPingMin();
					if (pingValue != 0) {
						mapIntent.putExtra("st.ping.raw",
								String.valueOf((int) pingValue));
					} else {
						mapIntent.putExtra("st.ping.raw",
								"N/A");
					}
					mapIntent.putExtra("newLabel",
							getString(R.string.vodafone_result_history));
					mapIntent.putExtra("newLabel",
							getString(R.string.vodafone_result_history));

					// An entry with both coordinates 0 gets a hint dialog instead of the map;
					// request code 1 is the one onActivityResult checks.
					if ((entry.getLongitude() == 0) && (entry.getLatitude() == 0)) {
						DialogHelper.showDialog(SpeedTestHistoryActivity.this,
								getString(R.string.vodafone_general_hint),
								getString(R.string.vodafone_no_location_available),
								getString(R.string.vodafone_general_close),
								null);

					} else {
						startActivityForResult(mapIntent, 1);
					}

				} catch (Exception e) {
					Logger.info(logTag, e.toString());
				}

				// Runs after the try block whether or not the map opened.
				entry.toggle();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Result code 321 comes from the map screen's delete action, with entryTS holding the shown
	 * entry's time. Every row with that time is selected, so rows sharing a timestamp are deleted
	 * together, and confirmDelete then runs the usual undo flow.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 321) {

			if (data != null && data.hasExtra("entryTS")) {
				long ts = data.getExtras().getLong("entryTS", 0);

				for (SpeedTestHistoryItem item : this.adapter.getItems()) {
					if (item.getSpeedTestResult().getTime() == ts) {
						item.setSelected(true);
					}
				}
				confirmDelete();
			}
		}
	}

	/**
	 * Both old listeners are cleared, so long clicks do nothing in selection mode and a click
	 * toggles the row instead of opening the map.
	 */
	private void setupSelectionListener() {

		listView.setOnItemLongClickListener(null);
		listView.setOnItemClickListener(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View row, int pos,
					long id) {

				CheckBox checkbox = ((CheckBox) row
						.findViewById(R.id.checkBox));

				// The new state is read from the row's checkbox view and then copied into the
				// item, so both hold the same value.
				boolean selected = !checkbox.isChecked();

				checkbox.setChecked(selected);
				adapter.getItemAt(pos).setSelected(selected);

				actionMode.updateTitle(adapter.countSelected());
				updateDeleteButton();
				if (adapter.countSelected() < adapter.getCount()) {
					((CheckBox) findViewById(R.id.checkBoxSelectAll))
							.setChecked(false);
				} else if (adapter.countSelected() == adapter.getCount()) {
					adapter.selectAll();
					((CheckBox) findViewById(R.id.checkBoxSelectAll))
							.setChecked(true);
				}
			}
		});
	}

	/**
	 * Handles taps on the select-all checkbox; the guard skips the title and delete button update
	 * when no action mode exists, since updateDeleteButton needs one.
	 */
	private void selectAll() {
		adapter.toggleSelectAll();
		adapter.notifyDataSetChanged();
		if (actionMode != null) {
			actionMode.updateTitle(adapter.countSelected());
			updateDeleteButton();
		}
	}

	/**
	 * Selected rows leave the adapter at once but are removed from the store only after the
	 * snackbar closes. cachedOldList is filled before removal, so it holds only the selected
	 * items for deleteMarked.
	 */
	protected void confirmDelete() {
		final List<SpeedTestHistoryItem> cachedOldList = new ArrayList<SpeedTestHistoryItem>();
		for (SpeedTestHistoryItem item : adapter.getItems()) {
			if (item.isSelected()) {
				cachedOldList.add(item);
			}
		}
		adapter.removeSelected();
		adapter.notifyDataSetChanged();

		if (adapter.getCount() == 0) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			getToolbar().getMenu().findItem(R.id.select).setEnabled(false);
		} else {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			getToolbar().getMenu().findItem(R.id.select).setEnabled(true);
		}

		if (actionMode != null) {
			actionMode.finishActionMode();
		}

		showUndoSnackbar(getString(R.string.vodafone_history_delete_confirmation), new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				// The undo action's click listener is empty, but pressing it still dismisses the
				// snackbar with DISMISS_EVENT_ACTION. That event is not in this set, so nothing is
				// deleted and the reload below brings the rows back. Only a swipe, a timeout or
				// replacement by a newer snackbar commits the deletion.
				if (event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT
						|| event == DISMISS_EVENT_CONSECUTIVE) {
					deleteMarked(cachedOldList);
				}

				// Reloading from the store makes the list match what was actually deleted. It is
				// skipped when a newer snackbar replaced this one, whose rows are still pending.
				if (event != DISMISS_EVENT_CONSECUTIVE) {
					reloadEntries();
				}
			}

			@Override
			public void onShown(Snackbar snackbar) {

			}
		});
	}

	/**
	 * Deletes from the store only the items still marked selected and removes each one from the
	 * list as it goes, so a second call on the same list deletes nothing.
	 */
	private void deleteMarked(final List<SpeedTestHistoryItem> list) {
		Iterator<SpeedTestHistoryItem> iterator = list.iterator();

		while (iterator.hasNext()) {
			SpeedTestHistoryItem item = iterator.next();
			if (item.isSelected()) {
				iterator.remove();
				SpeedTestStore.deleteEntry(item.getSpeedTestResult());
			}
		}
	}

	/**
	 * Always returns a new list. An empty array returns early without creating the comparator.
	 * sortOrder takes the same codes as sortBy.
	 */
	private List<SpeedTestHistoryEntry> sortEntries(final SpeedTestHistoryEntry[] entries, final int sortOrder) {
		final ArrayList<SpeedTestHistoryEntry> sortedEntries = new ArrayList<SpeedTestHistoryEntry>();

		if (entries.length == 0) {
			return sortedEntries;
		}

		sortedEntries.addAll(Arrays.asList(entries));
		Collections.sort(sortedEntries, new ROSTEntryComparator(sortOrder));

		return sortedEntries;
	}

	/**
	 * Rebuilds the list in the last saved order.
	 */
	private void reloadEntries() {
		sortBy(PreferenceStore.getSortOrderHistory());
	}

	/**
	 * The code is saved first, so later reloads, such as the one after a deletion, keep this
	 * order. The adapter is cleared and refilled with new items, so any selection flags on the old
	 * ones are lost.
	 */
	private void sortBy(int sortBy) {
		PreferenceStore.setSortOrderHistory(sortBy);

		final List<SpeedTestHistoryEntry> entries = sortEntries(
				SpeedTestStore.getEntries(0), sortBy);

		if (entries != null) {
			adapter.clearItems();
			int j = entries.size();
			for (int i = 0; i < j; i++) {
				adapter.addItem(new SpeedTestHistoryItem(entries.get(i)));
			}
			adapter.notifyDataSetChanged();
		}

		// The empty view and the select menu item follow the row count; a null view or menu item
		// raises the NullPointerException caught below, and the list update already made stands.
		try {
			if (adapter.getCount() == 0) {
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				getToolbar().getMenu().findItem(R.id.select).setEnabled(false);
			} else {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				getToolbar().getMenu().findItem(R.id.select).setEnabled(true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each sort handler passes a fixed code (network 1, date 0, download 2, upload 3, ping 4) and
	 * does nothing in selection mode, where rebuilding the rows would drop the selection.
	 */
	public void sortNetwork(View v) {
		if (!selectionMode) {
			sortBy(1);
		}
	}

	public void sortDate(View v) {
		if (!selectionMode) {
			sortBy(0);
		}
	}

	public void sortDownload(View v) {
		if (!selectionMode) {
			sortBy(2);
		}
	}

	public void sortUpload(View v) {
		if (!selectionMode) {
			sortBy(3);
		}
	}

	public void sortPing(View v) {
		if (!selectionMode) {
			sortBy(4);
		}
	}

	/**
	 * Enables the delete action only while at least one row is selected; actionMode must be set.
	 */
	private void updateDeleteButton() {
		if (adapter.countSelected() > 0) {
			actionMode.getMenu().findItem(R.id.deleteData).setEnabled(true);
		} else {
			actionMode.getMenu().findItem(R.id.deleteData).setEnabled(false);
		}
	}

	/**
	 * Enabling while an action mode already exists returns before the edit mode update, so
	 * repeated calls never start a second action mode. Disabling hides and unchecks the select-all
	 * row and clears every selection, but leaves actionMode set; onSelectionEnded clears it.
	 */
	public void setSelectionMode(boolean enabled) {
		this.selectionMode = enabled;

		if (enabled) {
			if (actionMode != null) {
				return;
			}
			actionMode = new SpeedTestActionModeCallback(this);
			startSupportActionMode(actionMode);
			actionMode.updateTitle(adapter.countSelected());
			setupSelectionListener();
			findViewById(R.id.checkBoxSelectAllLayout)
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.checkBoxSelectAllLayout).setVisibility(View.GONE);
			((CheckBox) findViewById(R.id.checkBoxSelectAll)).setChecked(false);
			adapter.deselectAll();
		}

		adapter.setEditMode(enabled);
		adapter.notifyDataSetChanged();
	}

	/**
	 * actionMode must be null before the next setSelectionMode(true), which otherwise returns
	 * early without starting a new action mode.
	 */
	protected void onSelectionEnded() {
		setSelectionMode(false);
		actionMode = null;
		setupListListeners();
	}

	/**
	 * Shows a snackbar with an undo action for the given message
	 * @param message A contextual message of the action
	 * @param snackbarCallback A Snackbar.Callback
	 * @return Reference to the instance of the Snackbar object
	 */
	private Snackbar showUndoSnackbar(final String message, final Snackbar.Callback snackbarCallback) {
		// The snackbar attaches to the coordinator layout and lasts LENGTH_LONG; its timeout is
		// one of the events on which confirmDelete commits the deletion.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);
		snackbar.setAction(getString(R.string.vodafone_general_undo), new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

			}
		});
		snackbar.setActionTextColor(getResources().getColor(R.color.vodafone_background));
		snackbar.setCallback(snackbarCallback);
		snackbar.show();

		return snackbar;
	}

	/**
	 * In selection mode, back ends the action mode; otherwise it closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (actionMode != null) {
			actionMode.finishActionMode();
		} else {
			finish();
		}
	}
}
