package com.tm.limits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.lanberio.util.DateUtil;
import com.tm.corelib.RODataMediator;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;
import com.tm.prefs.PrefStore;
import com.tm.tracing.CollectorsTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Limits stored in the prefs are checked by the running service against what it collected, and the
 * limit notifier tells the user.
 */
public class LimitsTest extends AppTest {

    private static final long TODAY = DateUtil.startOfDay(System.currentTimeMillis());

    @Test
    public void aDataLimitWarnsAtItsWarningLevelThenTellsTheLimitIsReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectorsTest.device(app);
        // mobile data, 100 kB a month from today, warning at 80 %
        PrefStore.setLimitsData("[{\"type\":0,\"loc\":0,\"bs\":1,\"startts\":" + TODAY
                + ",\"id\":7,\"warnperc\":80,\"dir\":2,\"con\":0,\"lim\":100000}]");

        // each start checks the limits against what the service collected before
        ServiceController<TMService> service = CollectorsTest.startService(app);
        useMobileData(85000, service);
        service = CollectorsTest.startService(app);
        assertTrue(await(() -> notified(app).equals("[Data limit: warning level reached]"), 10000));
        assertTrue(PrefStore.getLimitsData().contains("\"warnreached\":1,\"limitreached\":0"));
        useMobileData(20000, service);
        CollectorsTest.startService(app);
        assertTrue(await(() -> notified(app).equals("[Data limit: limit reached]"), 10000));
        assertTrue(PrefStore.getLimitsData().contains("\"warnreached\":1,\"limitreached\":1"));
    }

    @Test
    public void callLimitsCountRoundedMinutesAndSmsLimitsTheMessagesOfTheirDirection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectorsTest.device(app);
        CoreMediator.getDataHelper().saveCdrRecords(new CdrRecord[]{
                cdr(1, 2, 61), // 61 s of outgoing calls
                cdr(3, 2, 4), // 4 SMS sent
                cdr(3, 1, 9)}); // 9 SMS received
        // 2 minutes of outgoing calls, each begun minute counted; 5 SMS sent; 9 SMS received
        PrefStore.setLimitsVoice("[{\"type\":1,\"loc\":0,\"bs\":1,\"startts\":" + TODAY
                + ",\"id\":8,\"dir\":0,\"limit\":2,\"tf\":60,\"tn\":60}]");
        PrefStore.setLimitsSms("[{\"type\":2,\"loc\":0,\"bs\":1,\"startts\":" + TODAY + ",\"id\":9,\"dir\":0,\"limit\":5},"
                + "{\"type\":2,\"loc\":0,\"bs\":1,\"startts\":" + TODAY + ",\"id\":10,\"dir\":1,\"limit\":9}]");

        CollectorsTest.startService(app);
        assertTrue(await(() -> notified(app).equals("[Call limit: limit reached, SMS limit: limit reached]"), 10000));
        assertTrue(PrefStore.getLimitsSms(), PrefStore.getLimitsSms().matches(".*\"id\":9,.*\"limitreached\":0.*\"id\":10,.*\"limitreached\":1.*"));
    }

    @Test
    public void theSecondCallOfADayIsRoundedWithTheFirstSoTheCallLimitIsReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = CollectorsTest.device(app);
        // 3 minutes of outgoing calls a week, warning at 50 %, each begun minute counted
        PrefStore.setLimitsVoice("[{\"type\":1,\"loc\":0,\"bs\":2,\"startts\":" + TODAY
                + ",\"id\":11,\"warnperc\":50,\"dir\":0,\"limit\":3,\"tf\":60,\"tn\":60}]");
        CollectorsTest.startService(app);

        call(telephony, 100, 100);
        assertTrue(await(() -> notified(app).equals("[Call limit: warning level reached]"), 10000));
        call(telephony, 65, 165);
        assertTrue(notified(app), await(() -> notified(app).equals("[Call limit: limit reached]"), 10000));
    }

    /**
     * An outgoing call of the given seconds, booked, then the check the service's minute sample
     * makes (its 30 s throttle runs on the wall clock, which the test's clock doesn't move).
     */
    private static void call(TelephonyManager telephony, int seconds, int secondsToday) throws Exception {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0301234567");
        CollectorsTest.CallLogProvider.addCall(System.currentTimeMillis() + 1, seconds, CallLog.Calls.OUTGOING_TYPE, "0301234567");
        idle(seconds);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        idle(2);
        assertTrue(await(() -> RODataMediator.getInstance().getCallDurationOutgoingToday() == secondsToday, 10000));
        CoreMediator.getMonitor().getLimiter().queryCallLimits();
    }

    /** The phone moves the bytes over mobile data; then the service is stopped and has stored them. */
    private void useMobileData(int bytes, ServiceController<TMService> service) throws Exception {
        RODataMediator usage = RODataMediator.getInstance();
        long before = usage.getDataUsageMobileToday();
        mobileRx += bytes;
        CollectorsTest.setDeviceCounters(mobileRx, 400);
        usage.getDataUsageMobileToday();
        service.destroy();
        assertTrue(await(() -> usage.getDataUsageMobileToday() == before + bytes, 10000));
    }

    private int mobileRx = 800;

    private static CdrRecord cdr(int type, int direction, int value) {
        CdrRecord record = new CdrRecord();
        record.setTimestamp(TODAY);
        record.setType(type);
        record.setDirection(direction);
        record.setValue(value);
        return record;
    }

    private static String notified(Application app) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        Collections.sort(texts);
        return texts.toString();
    }
}
