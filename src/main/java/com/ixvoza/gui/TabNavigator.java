/*
 * Connects the three tab views of a screen to their activities. The constructor finds the speed,
 * usage and info views and binds click listeners, and the hosting activity then calls selectTab to
 * mark its own tab. A click starts the target activity and finishes the current one. The usage tab
 * first requires the background service to be running and offers to start it otherwise.
 */
package com.ixvoza.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.tm.corelib.ROContext;
import com.ixvoza.info.InfoActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.speedtest.SpeedTestActivity;
import com.ixvoza.usage.UsageActivity;
import com.ixvoza.util.DialogHelper;

public class TabNavigator {
  Class speedTestClass = SpeedTestActivity.class;
  Class usageClass = UsageActivity.class;
  Class infoClass = InfoActivity.class;

  Activity activity;
  TextView usageView;
  TextView speedView;
  TextView infoView;

  public TabNavigator(Activity activity) {
    this.activity = activity;
    speedView = (TextView) activity.findViewById(R.id.speed);
    usageView = (TextView) activity.findViewById(R.id.usage);
    infoView = (TextView) activity.findViewById(android.support.design.R.id.info);
    bindListeners();
  }

  /**
   * Every tab is reset to unselected and clickable before the chosen one is marked, so at most one
   * tab is selected. The chosen tab is made unclickable so tapping it does not relaunch its own
   * screen. Ids 0, 1 and 3 map to speed, usage and info, and any other id leaves all three
   * unselected.
   */
  public void selectTab(int id) {
    speedView.setSelected(false);
    usageView.setSelected(false);
    infoView.setSelected(false);
    speedView.setClickable(true);
    usageView.setClickable(true);
    infoView.setClickable(true);

    // The texts are upper-cased on every call, which gives the same result when repeated.
    speedView.setText(speedView.getText().toString().toUpperCase());
    usageView.setText(usageView.getText().toString().toUpperCase());
    infoView.setText(infoView.getText().toString().toUpperCase());
   
    switch (id) {
      case 0:
        speedView.setSelected(true);
        speedView.setClickable(false);
        break;
      case 1:
        usageView.setSelected(true);
        usageView.setClickable(false);
        break;
      case 3:
        infoView.setSelected(true);
        infoView.setClickable(false);
        break;
    }
  }

  private void bindListeners() {

    speedView = (TextView) activity.findViewById(R.id.speed);
    speedView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        speedView.setSelected(true);
        switchTo(activity, speedTestClass);
      }
    });

    usageView = (TextView) activity.findViewById(R.id.usage);
    usageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Usage opens only while the service runs. Otherwise a dialog appears, and its OK button
        // starts the service and then switches to the usage tab.
        if (ROContext.isServiceRunning()) {
          usageView.setSelected(true);
          switchTo(activity, usageClass);
        } else {
          Resources resources = activity.getResources();
          String serviceTitle = resources.getString(R.string.vodafone_main_dialog_start_service_title);
          String serviceSummary = resources.getString(R.string.vodafone_main_dialog_start_service_summary);
          DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              ROContext.startService();
              dialog.dismiss();
              // Switch to usage tab
              switchTo(activity, usageClass);
            }
          };

          DialogHelper.showDialog(activity, serviceTitle, serviceSummary, activity.getString(R.string.vodafone_general_ok), ok,
                  null, DialogHelper.CancelReason.CancelByDeny);
        }
      }
    });

    infoView = (TextView) activity.findViewById(android.support.design.R.id.info);
    infoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        infoView.setSelected(true);
        switchTo(activity, infoClass);
      }
    });
  }

  /**
   * Closes one Activity and immediately opens another, so that the transition
   * is smooth.
   */
  private void switchTo(Activity activity, final Class<? extends Activity> c) {
    // Suppressing both the opening and the closing animation makes the swap look like an in-place
    // tab change. Finishing the current activity keeps tab screens from piling up on the back
    // stack.
    Intent intent = new Intent(activity, c);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // fast switching
    activity.startActivity(intent);
    activity.overridePendingTransition(0, 0); // no animation on close
    activity.finish();
  }


}
