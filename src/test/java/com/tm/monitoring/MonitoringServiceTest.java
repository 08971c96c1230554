package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.corelib.RODataMediator;
import com.tm.tracing.CollectorsTest;
import com.tm.tracing.TrafficCounts;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The monitoring service's life: started as the app starts it, it collects; stopped on request it
 * stores what it collected; the next start, in a new process, restores it from the store.
 */
public class MonitoringServiceTest extends AppTest {

    @Test
    public void theServiceStoresWhatItCollectedWhenStoppedAndANewProcessRestoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = CollectorsTest.device(app);
        ServiceController<TMService> service = CollectorsTest.startService(app);
        assertTrue(TMService.isRunning());
        assertNotNull(ReportingTest.tickAlarm(app));
        RODataMediator usage = RODataMediator.getInstance();
        usage.getDataUsageMobileToday();

        // 120 kB of mobile data, the data connection comes up, an outgoing call of 42 s
        CollectorsTest.setDeviceCounters(80800, 40400);
        CoreMediator.getMonitor().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0301234567");
        CollectorsTest.CallLogProvider.addCall(System.currentTimeMillis(), 42, CallLog.Calls.OUTGOING_TYPE, "0301234567");
        idle(42);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        idle(2);
        assertTrue(await(() -> usage.getCallDurationOutgoingToday() == 42, 10000));
        assertEquals(120000L, (long) usage.getDataUsageMobileToday());

        // stopped on request: the tick alarm is cancelled, the system stops the service, which stores
        ROContext.stopService();
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(TMService.class.getName(), stop.getComponent().getClassName());
        assertNull(ReportingTest.tickAlarm(app));
        service.destroy();
        assertFalse(TMService.isRunning());
        assertNull(CoreMediator.getMonitor());
        TreeMap<Integer, TrafficCounts> stored = new TreeMap<>();
        assertTrue(await(() -> {
            CoreMediator.getDataHelper().loadTotalTraffic(stored);
            return !stored.isEmpty() && stored.lastEntry().getValue().mobileRx + stored.lastEntry().getValue().mobileTx == 120000;
        }, 10000));

        // a new process: the app starts the service again, as the user opted in
        dropSingletons();
        app.onCreate();
        service = Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create();
        ReportingTest.idleCore();
        RODataMediator restarted = RODataMediator.getInstance();
        assertTrue(TMService.isRunning());
        assertEquals(42, (int) restarted.getCallDurationOutgoingToday());
        // counting goes on from the stored total: 30 kB more
        CollectorsTest.setDeviceCounters(100800, 50400);
        assertEquals(150000L, (long) restarted.getDataUsageMobileToday());
        StringBuilder status = new StringBuilder();
        CoreMediator.getMonitor().appendStatus(status);
        assertTrue(status.toString(), status.toString().matches(".*DCST\\{v\\{2\\}e\\{[^}]*\\|2\\|.*"));
    }
}
