package com.tm.bgtraffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvoza.AppTest;
import com.tm.monitoring.CoreMediator;
import com.tm.tracing.CollectorsTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Config(shadows = {BgTrafficTest.Download.class})
public class BgTrafficTest extends AppTest {

    /** A download running since the shadow was first used: 50 bytes a millisecond, 90 % of it by uid 10123. */
    @Implements(TrafficStats.class)
    public static class Download extends ShadowTrafficStats {
        static final long START = System.currentTimeMillis();

        @Implementation
        protected static long getTotalRxBytes() {
            return 1000 + 50 * (System.currentTimeMillis() - START);
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return 1000 + (System.currentTimeMillis() - START);
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return (uid == 10123) ? 1000 + 45 * (System.currentTimeMillis() - START) : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return (uid == 10123) ? 0 : -1;
        }
    }

    @Test
    public void trafficWhileTheScreenIsOffIsReportedAsABlockNamingTheAppBehindIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = CollectorsTest.device(app);
        PackageInfo sync = new PackageInfo();
        sync.packageName = "com.example.sync";
        sync.applicationInfo = new ApplicationInfo();
        sync.applicationInfo.packageName = sync.packageName;
        sync.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(sync);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(telephony).setCellLocation(cell);
        CollectorsTest.startService(app);
        assertTrue(await(() -> !CoreMediator.getMonitor().getPackageInfos().isEmpty(), 10000));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        CoreMediator.getMonitor().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        // one sample a second, 30 of them
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < 40 && !report.toString().contains("BGT{version{11}e{"); i++) {
            idle(1);
            Thread.sleep(150);
            report.setLength(0);
            CoreMediator.appendPersistedMessages(report);
        }

        assertTrue(report.toString(), report.toString().matches(".*BGT\\{version\\{11\\}e\\{[^|]+\\|\\d+\\|\\d+\\|\\d+\\|\\d+\\|\\d+\\|1234#5678\\|26201\\|0\\|0\\|1\\|com\\.example\\.sync\\|.*"));
    }
}
