package com.ixvoza.info;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvoza.netperform.full.R;

import java.util.List;

/**
 * Adapter for a collapsable views implemented through a ListView.
 * 
 */
public class ExpandableEntryAdapter extends ArrayAdapter<Integer> {
  private Context context;
  private ListView listView;
  private List<Integer> expandedLayouts;
  private List<Integer> collapsedLayouts;
  private int selectedIndex;

  /**
   * Initialize layout adapter
   * @param context Context
   * @param listView list view showing the entries
   * @param expandedLayouts layouts of the expanded entries
   * @param collapsedLayouts layouts of the collapsed entries
   */
  public ExpandableEntryAdapter(Context context, ListView listView, List<Integer> expandedLayouts, List<Integer> collapsedLayouts) {
    super(context, R.layout.app_entry, expandedLayouts);
    this.context = context;
    this.listView = listView;
    this.expandedLayouts = expandedLayouts;
    this.collapsedLayouts = collapsedLayouts;
    // -1 means no entry is expanded.
    this.selectedIndex = -1;
  }
  
  /**
   * Changes the selection of the provided position.
   * @param position
   */
  public void toggleSelection(final int position) {
    // Tapping the expanded entry collapses it.
    if (position == selectedIndex) {
      // no item will be selected now
      selectedIndex = -1;
    } else {
      // new position is selected, automatically deselecting the last one
      selectedIndex = position;
    }
    
    listView.invalidateViews();
    
    // adjust selection in listview so selected item is visible
    // post it so that listView.invalidateViews() is handled first
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        listView.setSelection(position);
      }
    });
  }
  

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View rowView = null;
    LayoutInflater inflater = LayoutInflater.from(context);
    if (position > -1 && position < expandedLayouts.size() && position == selectedIndex) {
      int layoutId = expandedLayouts.get(position);
      rowView = inflater.inflate(layoutId, parent, false);
    } else if (position > -1 && position < expandedLayouts.size() && position != selectedIndex) {
      int layoutId = collapsedLayouts.get(position);
      rowView = inflater.inflate(layoutId, parent, false);
    }

    return rowView;
  }
  
}
