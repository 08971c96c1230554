package com.ixvoza.info;

import static com.ixvoza.main.StartTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.ixvoza.usage.UsageActivity;
import com.ixvoza.usage.UsageTest;
import com.tm.corelib.ROContext;
import com.tm.monitoring.TMService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class InfoTest extends AppTest {

    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
    }

    @Test
    public void theSwitchStartsAndStopsTheServiceAndFollowsIt() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        SwitchCompat serviceSwitch = info.findViewById(R.id.service_switch);
        assertFalse(serviceSwitch.isChecked());

        serviceSwitch.performClick();
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(TMService.class.getName(), start.getComponent().getClassName());
        ServiceController<TMService> service = Robolectric.buildService(TMService.class, start).create();
        idle(1);
        assertTrue(serviceSwitch.isChecked());

        // stopping asks first; declining keeps the service on
        serviceSwitch.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(serviceSwitch.isChecked());
        assertNull(Shadows.shadowOf(app).getNextStoppedService());

        serviceSwitch.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TMService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle(1);
        assertFalse(serviceSwitch.isChecked());
    }

    @Test
    public void howToEntriesExpandAndTheUsageScreenJumpsToItsEntry() {
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        ListView list = howTo.findViewById(R.id.howto);
        assertEquals(9, list.getAdapter().getCount());
        String text = "All data is collected anonymously. No names, phone numbers or message contents are recorded.";
        assertNull(find(list, text));
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(1);
        assertNotNull(find(list, text));
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(1);
        assertNull(find(list, text));

        // the "?" beside the network coverage opens the how-to on that entry
        Activity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
        idle(1);
        usage.getWindow().getDecorView().findViewWithTag("mobile_coverage_expanded").performClick();
        Intent jump = Shadows.shadowOf(app).getNextStartedActivity();
        HowToActivity jumped = Robolectric.buildActivity(HowToActivity.class, jump).setup().get();
        idle(1);
        assertNotNull(find(jumped.findViewById(R.id.howto), "Network coverage is the share of time your phone had mobile service while the monitoring service ran."));
        assertEquals("Network", ((Toolbar) jumped.findViewById(R.id.toolBar)).getTitle().toString());
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle(1);
    }
}
