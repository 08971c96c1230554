package com.ixvoza.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.tm.corelib.ROContext;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.main.ServiceMonitor;
import com.ixvoza.netperform.full.R;
import com.ixvoza.settings.AboutActivity;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.DialogHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * The info activity links to the HowToActivity and AboutActivity to provide explanations about the framework and
 * its underlying data. It also connects a switch that allows to toggle the framework, stopping and restarting the
 * service.
 * 
 */
public class InfoActivity extends ToolbarActivity implements Observer {
  private SwitchCompat serviceSwitch;
  /**
   * This is a cached state that changes only in refreshSwitch(). toggleSelection and
   * onCheckedChanged decide from it.
   */
  private boolean isServiceRunning = false;

  /**
   * Initialize the view.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_info);
    setupToolbar();

    // Add click listener to service switch
    serviceSwitch = (SwitchCompat) findViewById(R.id.service_switch);
    serviceSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
    
    // Add click listener to start/stop button
    findViewById(R.id.startService).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleService();
      }
    });
    // Registered here and removed in onDestroy(), so monitor updates are received for the whole
    // life of the activity.
    ServiceMonitor.getInstance().addObserver(this);
    ServiceMonitor.getInstance().refresh();
    
    Button howToButton = (Button) findViewById(R.id.button_2);
    howToButton.setText(ActivityNavigator.resolveTitle(getString(R.string.vodafone_menu_how_to), getApplicationContext()));
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    new TabNavigator(this).selectTab(3);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    ServiceMonitor.getInstance().deleteObserver(this);
  }

  @Override
  public void update(Observable object, Object arg) {
    refreshSwitch();
  }

  private void refreshSwitch() {
    isServiceRunning = ROContext.isServiceRunning();
    // This setChecked also fires CheckedChangeListener, but checked then equals isServiceRunning,
    // so no toggle follows.
    serviceSwitch.setChecked(isServiceRunning);
  }

  /**
   * Click handler which opens the HowTo activity.
   */
  public void onClickStartHowTo(View v) {
    startActivity(new Intent(this, HowToActivity.class));
  }
  
  /**
   * Click handler which opens the About activity.
   */
  public void onClickStartAbout(View v) {
    startActivity(new Intent(this, AboutActivity.class));
  }

  /**
   * Click listener for the "switch", which allows toggling the framework between started (checked) and stopped (not
   * checked).
   *
   */
  class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public CheckedChangeListener() {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
      // Only a change made by the user differs from the cached state. Without this check,
      // programmatic updates would start or stop the service.
      if (checked != isServiceRunning) {
        // service needs to be started or stopped
        toggleService();
      }
    }
  }

  /**
   * Starts the service if it is currently stopped, or invokes the stop dialog if it is running.
   * 
   */
  private void toggleService() {
    if (isServiceRunning) {
      confirmStop();
    } else {
      // Starting needs no confirmation. Stopping goes through confirmStop().
      ROContext.startService();
    }
  }

  /**
   * Displays a confirmation dialog before actually stopping the service.
   */
  private void confirmStop() {
    String title = getString(R.string.vodafone_main_dialog_stop_service_title);
    String message = getString(R.string.vodafone_main_dialog_stop_service_summary);

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        ROContext.stopService();
        dialog.dismiss();
      }
    };

    // Turns the switch back on when the user declines to stop.
    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // stopping was cancelled, so the switch stays on
        serviceSwitch.setChecked(true);
      }
    };

    // The dialog is not cancelable, so one of the two listeners always runs and the switch never
    // stays off while the service is running.
    DialogHelper.showDialog(this, title, message, getString(android.R.string.ok), positiveListener, negativeListener,
            DialogHelper.CancelReason.CancelByCancel).setCancelable(false);
  }
}
