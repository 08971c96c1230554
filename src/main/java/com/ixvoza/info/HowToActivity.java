/*
 * Shows the help screen as a list of expandable entries. onCreate installs the toolbar and builds
 * two parallel layout lists for the adapter, and onResume marks the info tab and sets the title.
 * An optional intent extra naming a layout expands that entry when the screen opens.
 */
package com.ixvoza.info;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Help activity - provides explanations of the data measured by the framework.
 *
 */
public class HowToActivity extends ToolbarActivity {

  /**
   * Initialize the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content view must be set before setupToolbar() looks up the toolbar.
    // showUpButton() in turn needs the action bar that setupToolbar() installs.
    setContentView(R.layout.activity_howto);
    setupToolbar();
    showUpButton();
    populateLayouts();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Id 3 highlights the info tab in TabNavigator.
    new TabNavigator(this).selectTab(3);
    
    Intent intent = getIntent();
    String title;
    // A label supplied by the caller overrides the resolved default title. This runs after
    // ToolbarActivity.onResume has reset the title.
    if (intent.hasExtra("newLabel")) {
      title = intent.getStringExtra("newLabel");
    } else {
      title = ActivityNavigator.resolveTitle(getString(R.string.vodafone_howto_title), this);
    }
    setToolbarTitle(title);
    removeToolbarLogo();
  }

  /**
   * UI initialization, sets up the views and data adapter for the HowTo list.
   */
  private void populateLayouts() {
    boolean hasExtended = ActivityNavigator.hasExtendedFeatures();
    // Index i of expandedLayouts and collapsedLayouts must describe the same entry, since the
    // adapter picks one or the other by position. With extended features both lists get an
    // applications entry at index 6, giving 9 entries; without them both have 8.
    List<Integer> expandedLayouts = new ArrayList<Integer>();
    expandedLayouts.add(R.layout.howto_summary);
    if (hasExtended) {
      expandedLayouts.add(R.layout.anon_expanded);
      expandedLayouts.add(R.layout.mobile_coverage_expanded);
      expandedLayouts.add(R.layout.internet_coverage_expanded);
      expandedLayouts.add(R.layout.call_quality_expanded);
      expandedLayouts.add(R.layout.internet_quality_expanded);
      expandedLayouts.add(R.layout.applications_expanded);
      expandedLayouts.add(R.layout.device_expanded);
      expandedLayouts.add(R.layout.location_expanded);
    } else {
      // Without extended features the internet coverage and internet quality entries use light
      // expanded layouts, while their collapsed layouts stay the same.
      expandedLayouts.add(R.layout.anon_expanded);
      expandedLayouts.add(R.layout.mobile_coverage_expanded);
      expandedLayouts.add(R.layout.internet_coverage_expanded_light);
      expandedLayouts.add(R.layout.call_quality_expanded);
      expandedLayouts.add(R.layout.internet_quality_expanded_light);
      expandedLayouts.add(R.layout.device_expanded);
      expandedLayouts.add(R.layout.location_expanded);
    }
    List<Integer> collapsedLayouts = new ArrayList<Integer>();
    collapsedLayouts.add(R.layout.howto_summary);
    collapsedLayouts.add(R.layout.anon_collapsed);
    collapsedLayouts.add(R.layout.mobile_coverage_collapsed);
    collapsedLayouts.add(R.layout.internet_coverage_collapsed);
    collapsedLayouts.add(R.layout.call_quality_collapsed);
    collapsedLayouts.add(R.layout.internet_quality_collapsed);
    if (hasExtended) {
      collapsedLayouts.add(R.layout.applications_collapsed);
    }
    collapsedLayouts.add(R.layout.device_collapsed);
    collapsedLayouts.add(R.layout.location_collapsed);
    
    ListView howToList = (ListView) this.findViewById(R.id.howto);
    ExpandableEntryAdapter listAdapter = new ExpandableEntryAdapter(this, howToList, expandedLayouts, collapsedLayouts);
    
    howToList.setAdapter(listAdapter);
    howToList.setOnItemClickListener(new EntryClickListener(listAdapter));
    
    // Expand the entry whose layout name was passed with the intent
    Intent intent = getIntent();
    // The extra holds a layout name, which is resolved to a resource id and searched only in
    // expandedLayouts. For example, "device_expanded" gives position 7 with extended features and
    // 6 without, while "internet_coverage_expanded" matches nothing without them. getIdentifier
    // returns 0 for unknown names, and that case is skipped.
    if (intent.hasExtra("jumpToPosition")) {
      String layoutId = intent.getStringExtra("jumpToPosition");
      int id = 0;
      if (layoutId != null) {
        id = getResources().getIdentifier(layoutId, "layout", getPackageName());
      }
      if (id > 0) {
        int position = expandedLayouts.indexOf(id);
        if (position > -1 && position < expandedLayouts.size()) {
          // selectedIndex starts at -1, so this toggle expands the entry rather than collapsing
          // it.
          listAdapter.toggleSelection(position);
        }
      }
    }
  }
}
