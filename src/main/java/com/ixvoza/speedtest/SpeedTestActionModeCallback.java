/*
 * Connects the contextual action bar to the history activity for selecting and deleting entries.
 * The mode handle is stored only when the mode is prepared, so updateTitle and finishActionMode do
 * nothing before onPrepareActionMode has run. Ending the mode, by any route, turns off the
 * activity's selection mode and then notifies it that selection has ended.
 */
package com.ixvoza.speedtest;

import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixvoza.netperform.full.R;

public class SpeedTestActionModeCallback implements ActionMode.Callback {

	private SpeedTestHistoryActivity activity;
	private ActionMode actionMode;

	public SpeedTestActionModeCallback(SpeedTestHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.contextual_st_history_menu, menu);

		// Delete starts disabled because nothing is selected when the mode opens.
		menu.findItem(R.id.deleteData).setEnabled(false);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		this.actionMode = actionMode;
		// Each prepare resets the title to the zero-selection prompt.
		updateTitle(0);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.deleteData:
				activity.confirmDelete();
				// The click counts as handled, but the mode is not finished here, so the bar stays
				// open while the activity asks for confirmation.
				result = true;
				break;

			default:
				break;
		}

		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		this.activity.setSelectionMode(false);
		this.activity.onSelectionEnded();
	}

	public void updateTitle(@NonNull int selectedItems) {
		if (actionMode != null) {
			// Zero shows the prompt string. Any other count, e.g. 3, becomes the title "3".
			if (selectedItems == 0) {
				actionMode.setTitle(R.string.vodafone_history_menu_select);
			} else {
				actionMode.setTitle(Integer.toString(selectedItems));
			}
		}
	}

	public void  finishActionMode() {
		if(actionMode != null) {
			this.actionMode.finish();
		}
	}

	public Menu getMenu() {
		return this.actionMode.getMenu();
	}
}
