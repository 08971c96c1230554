package com.ixvoza.info;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for a collapsable view.
 *
 */
public class EntryClickListener implements AdapterView.OnItemClickListener {
  private ExpandableEntryAdapter adapter;

  /**
   * Creates a listener that toggles the clicked entries of the given adapter.
   */
  public EntryClickListener(ExpandableEntryAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // highlight clicked entry in list and update adapter
    adapter.toggleSelection(position);
  }

}
