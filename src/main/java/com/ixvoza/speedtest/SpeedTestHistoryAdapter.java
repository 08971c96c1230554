/*
 * Backs the history list with an in-memory list of items, each carrying its own selected flag.
 * getView binds each row through SpeedTestHistoryViews; in edit mode it swaps the arrow for a
 * checkbox that mirrors that flag. All selection helpers walk the same list by index, and leaving
 * edit mode clears every flag. addItem, clearItems, removeSelected and the live list from getItems
 * change the data without notifying the list view.
 */
package com.ixvoza.speedtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.ixvoza.netperform.full.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SpeedTestHistoryAdapter extends BaseAdapter {

	private final int layoutResId;
	private Context context;
	private SpeedTestHistoryActivity activity;
	private List<SpeedTestHistoryItem> items;
	/**
	 * When true, rows show a checkbox instead of the arrow.
	 */
	private boolean editMode = false;

	public SpeedTestHistoryAdapter(Context context, int textViewResourceId, SpeedTestHistoryActivity activity) {
		this.layoutResId = textViewResourceId;
		this.context = context;
		this.activity = activity;
		this.items = new ArrayList<SpeedTestHistoryItem>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpeedTestHistoryItem item = getItemAt(position);

		// Recycled rows are reused as they are, so both branches below set every visibility
		// explicitly to undo the previous row's state.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(this.activity);
			v = vi.inflate(this.layoutResId, parent, false);
		}

		SpeedTestHistoryViews.bindHistoryRow(v, item, context);

		if (this.editMode) {
			v.findViewById(R.id.checkBoxLayout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.arrowDown).setVisibility(View.GONE);
			((CheckBox) v.findViewById(R.id.checkBox)).setChecked(item.isSelected());
		} else {
			v.findViewById(R.id.checkBoxLayout).setVisibility(View.GONE);
			v.findViewById(R.id.arrowDown).setVisibility(View.VISIBLE);
		}
		return v;
	}

	public void setEditMode(boolean mode) {
		this.editMode = mode;
		// Leaving edit mode clears every selection, so the next edit session starts empty.
		if (!this.editMode) {
			this.deselectAll();
		}
	}

	private void setAllSelected(boolean selected) {
		for (int i = 0; i < this.getCount(); i++) {
			getItemAt(i).setSelected(selected);
		}
	}

	public int countSelected() {
		int selected = 0;
		for (int i = 0; i < this.getCount(); i++) {
			if (getItemAt(i).isSelected()) {
				selected++;
			}
		}
		return selected;
	}

	public void selectAll() {
		setAllSelected(true);
	}

	public void deselectAll() {
		setAllSelected(false);
	}

	public void toggleSelectAll() {
		if(!isAllSelected()) {
			selectAll();
		} else {
			deselectAll();
		}
	}

	public boolean isAllSelected() {
		// An empty list counts as all selected because 0 == 0. toggleSelectAll then deselects,
		// which changes nothing.
		return countSelected() == this.getCount();
	}

	public List<SpeedTestHistoryItem> getItems() {
		return this.items;
	}

	public void removeSelected() {
		// Removal goes through the iterator because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<SpeedTestHistoryItem> it = items.iterator();
		while (it.hasNext()) {
			if (it.next().isSelected()) {
				it.remove();
			}
		}
	}

	public boolean addItem(SpeedTestHistoryItem item) {
		return this.items.add(item);
	}

	public void clearItems() {
		this.items.clear();
	}

	public SpeedTestHistoryItem getItemAt(int id) {
		return this.items.get(id);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.getItemAt(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

}
