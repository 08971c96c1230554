package com.tm.monitoring.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.lanberio.util.DateUtil;
import com.tm.corelib.RODataMediator;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.tracing.CollectorsTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CallRecordsTest extends AppTest {

    @Test
    public void anAnsweredCallIsBookedAsIncomingOnItsDayAndAMissedCallIsNotBooked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = CollectorsTest.device(app);
        CollectorsTest.startService(app);
        long start = System.currentTimeMillis() + 1;

        // missed
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0301111111");
        CollectorsTest.CallLogProvider.addCall(start, 0, CallLog.Calls.MISSED_TYPE, "0301111111");
        idle(10);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0301111111");
        idle(2);
        // answered, 30 s
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0302222222");
        CollectorsTest.CallLogProvider.addCall(start + 1, 30, CallLog.Calls.INCOMING_TYPE, "0302222222");
        idle(5);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0302222222");
        idle(30);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0302222222");
        idle(2);

        assertTrue(await(() -> CoreMediator.getInstance().getCallRecords().length == 2, 10000));
        List<String> records = new ArrayList<>();
        for (CdrRecord record : CoreMediator.getInstance().getCallRecords()) {
            records.add(record.getType() + "/" + record.getDirection() + "/" + record.getValue());
            assertEquals(DateUtil.startOfDay(start), record.getTimestamp());
        }
        assertTrue(records.toString(), records.contains("0/1/1") && records.contains("1/1/30"));
        assertEquals(0, (int) RODataMediator.getInstance().getCallDurationOutgoingToday());
    }
}
