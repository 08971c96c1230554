/*
 * Hosts the mobile and wifi usage tabs in a ViewPager joined to a TabLayout. It also offers a
 * reset action that clears the mediator's counters and rebuilds the pager so the tabs reload. It
 * opens a help screen from tagged views. It supplies the shared demoMode flag and a fake-history
 * generator that both fragments read.
 */
package com.ixvoza.usage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tm.corelib.RODataMediator;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.info.HowToActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.DialogHelper;

import java.util.Random;

/**
 * This activity shows data usage and network coverage statistics in charts.
 */
public class UsageActivity extends ToolbarActivity {

    /**
     * Static so both fragments can read it without a reference to this activity.
     */
    public static boolean demoMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if this app is running in debug mode
        Context context = getApplicationContext();
        if (context != null) {
            // The non-short-circuit & keeps demoMode true only when it was already true and the
            // app is debuggable. This runs before setupPager creates the fragments that read the
            // flag.
            demoMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 & demoMode;
        }

        setContentView(R.layout.activity_usage);

        setupToolbar();

        setupPager();

    }

    private void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        // The number of titles sets the page count. The adapter gives position 0 the mobile
        // fragment and every other position the wifi fragment.
        CharSequence titles[] = {getString(R.string.vodafone_monitor_mobile), getString(R.string.vodafone_monitor_wifi)};

        UsagePagerAdapter pagerAdapter = new UsagePagerAdapter(getSupportFragmentManager(), titles, titles.length);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_usage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        // Only the reset item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.resetData) {
            showResetDialog();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void showResetDialog() {

        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Counters are cleared first; setupPager then builds a new adapter, so the tabs
                // are created again and load the cleared figures.
                RODataMediator.getInstance().resetNetworkCounters();
                //Show message to user
                Snackbar.make(findViewById(R.id.coordinatorLayout), getString(R.string.vodafone_monitor_reset_feedback), Snackbar.LENGTH_LONG).show();

                // reload tabs
                setupPager();
            }
        };

        // A listener is given only for the yes choice; the negative choice gets null.
        DialogHelper.showDialog(this,
                getString(R.string.vodafone_monitor_reset_title),
                getString(R.string.vodafone_moitor_dialog_reset_summary),
                getString(R.string.vodafone_general_yes), onYes,null, DialogHelper.CancelReason.CancelByNo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new TabNavigator(this).selectTab(1);
    }

    public void onClickOpenInfo(View view) {
        Intent info = new Intent(UsageActivity.this, HowToActivity.class);
        // The clicked view's tag must be a String or null, or the cast throws.
        info.putExtra("jumpToPosition", (String) view.getTag());
        info.putExtra("newLabel", getString(R.string.vodafone_footer_item_network));
        startActivity(info);
    }

    /**
     * Generates fake usage data
     *
     * @param low  the low margin
     * @param high the high margin
     * @return a array of 31 days of fake 24h usage data
     */
    public static long[][] generateFakeUsage(int low, int high) {
        // The (long) cast matters: 31 days is 2,678,400,000 ms, beyond int's 2,147,483,647. Rows
        // step one day from there, so the last row falls one day before now.
        long startDate = System.currentTimeMillis() - (long) 31 * 24 * 60 * 60 * 1000;
        long[][] history = new long[31][2];
        Random random = new Random();
        for (int i = 0; i < 31; i++) {
            history[i][0] = startDate + ((long) i * 24 * 60 * 60 * 1000);
            // nextInt(high − low + 1) + low gives values uniform over [low, high] inclusive; (0,
            // 240) yields 0…240. high must not be below low, or nextInt throws.
            history[i][1] = random.nextInt((high - low) + 1) + low;
        }
        return history;
    }

}
