package com.ixvoza.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.ixvoza.info.InfoActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.speedtest.SpeedTestActivity;
import com.ixvoza.usage.UsageActivity;
import com.ixvoza.usage.UsageTest;
import com.tm.corelib.ROContext;
import com.tm.monitoring.TMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class TabsTest extends AppTest {

    @Test
    public void tabsSwitchScreensAndTheUsageTabAsksToStartTheServiceFirst() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());

        Activity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        assertTrue(((TextView) speed.findViewById(R.id.speed)).isSelected());
        Activity info = switchTab(speed, android.support.design.R.id.info, InfoActivity.class);

        // the service is not running: the usage tab asks first and stays
        int before = ShadowDialog.getShownDialogs().size();
        info.findViewById(R.id.usage).performClick();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(TMService.class.getName(), service.getComponent().getClassName());
        Activity usage = opened(info, UsageActivity.class);
        Robolectric.buildService(TMService.class, service).create();

        Activity speedAgain = switchTab(usage, R.id.speed, SpeedTestActivity.class);
        // with the service running, the usage tab opens at once
        int shown = ShadowDialog.getShownDialogs().size();
        switchTab(speedAgain, R.id.usage, UsageActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static Activity switchTab(Activity from, int tab, Class<? extends Activity> to) {
        from.findViewById(tab).performClick();
        return opened(from, to);
    }

    private static Activity opened(Activity from, Class<? extends Activity> to) {
        Intent next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        Activity screen = Robolectric.buildActivity(to, next).setup().get();
        idle(1);
        return screen;
    }
}
