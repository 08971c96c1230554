package com.ixvoza.gui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MenuItem;

import com.lanberio.util.Logger;
import com.ixvoza.netperform.full.R;
import com.ixvoza.permission.PermissionHandlingActivity;
import com.ixvoza.util.CustomTypefaceSpan;

/**
 * Base for tab screens with a toolbar. Subclasses call setupToolbar() after setContentView();
 * until then the toolbar is null and every toolbar method here does nothing.
 */
public abstract class ToolbarActivity extends PermissionHandlingActivity {

  
  private Toolbar toolbar;

  @Override
  @CallSuper
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // An empty title keeps the toolbar's current title. Subclasses that want their own title set
    // it after super.onResume().
    setToolbarTitle("");
  }
  
  /**
   * Looks up the toolbar in the layout and sets it as the support action bar.
   */
  protected void setupToolbar() {
    // The layout must already be inflated, so this runs only after setContentView().
    toolbar = (Toolbar) findViewById(R.id.toolBar);
    
    if (toolbar == null) {
      Logger.info(logTag, "Toolbar must be provided in the layout!");
    } else {
      setSupportActionBar(toolbar);
    }
  }

  /**
   * Removes the toolbar logo.
   */
  protected void removeToolbarLogo() {
    if (toolbar != null) {
      toolbar.setLogo(null);
    }
  }
  
  protected void setToolbarTitle(String title) {
    if (toolbar != null) {
      // If title is empty set toolbar text to original activity title
      if (title == "") {
        title = toolbar.getTitle().toString();
      }
      // On pre-Lollipop devices this plain title is immediately replaced by the styled one below.
      toolbar.setTitle(title);

      // Apply the typeface manually on pre-Lollipop devices
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        SpannableStringBuilder spanString = new SpannableStringBuilder(title);
        spanString.setSpan(new CustomTypefaceSpan("", "Roboto-Medium", this), 0, title.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        toolbar.setTitle(spanString);
      }
    }
  }
  
  /**
   * Shows the "up" navigation button in the action bar.
   */
  protected void showUpButton() {
    // The action bar exists only if setupToolbar() found a toolbar first.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }
  
  public Toolbar getToolbar() {
    return toolbar;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The "up" button acts like the back button.
      case android.R.id.home:
        this.onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
