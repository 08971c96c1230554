package com.tm.tracing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.corelib.RODataMediator;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

public class ScratchTest extends AppTest {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        ShadowTrafficStats.setMobileRxBytes(800);
        ShadowTrafficStats.setMobileTxBytes(400);
        ROContext.startService();
        Intent intent = shadowOf(app).getNextStartedService();
        System.out.println("SERVICE INTENT " + intent);
        TMService service = Robolectric.buildService(TMService.class, intent).create().startCommand(0, 1).get();
        System.out.println("RUNNING " + ROContext.isServiceRunning() + " monitor " + CoreMediator.getMonitor());
        idle(5);
        Thread.sleep(500);
        ShadowTrafficStats.setTotalRxBytes(101000);
        ShadowTrafficStats.setTotalTxBytes(50500);
        ShadowTrafficStats.setMobileRxBytes(80800);
        ShadowTrafficStats.setMobileTxBytes(40400);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState ss = new ServiceState();
        ss.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(ss);
        idle(70);
        Thread.sleep(500);
        idle(70);
        Thread.sleep(500);
        RODataMediator m = RODataMediator.getInstance();
        System.out.println("MOBILE TODAY " + m.getDataUsageMobileToday() + " WIFI " + m.getDataUsageWifiToday());
        System.out.println("COVERAGE " + m.getNetworkCoverage());
        System.out.println("CALLS " + m.getCallDurationOutgoingToday());
        StringBuilder sb = new StringBuilder();
        CoreMediator.appendExceptions(sb);
        System.out.println("EXC " + sb);
    }
}
