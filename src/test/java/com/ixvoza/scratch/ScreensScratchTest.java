package com.ixvoza.scratch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.speedtest.SpeedTestStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensScratchTest extends AppTest {

    static void shot(Activity a, String name) throws Exception {
        idle(1);
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("SCREEN " + name + ": " + sb);
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target-screens/shots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target-screens/shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void usage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        com.tm.monitoring.CdrRecord r = new com.tm.monitoring.CdrRecord();
        r.setTimestamp(com.lanberio.util.DateUtil.startOfDay(System.currentTimeMillis()));
        r.setType(1); r.setDirection(2); r.setValue(125);
        com.tm.monitoring.CoreMediator.getDataHelper().saveCdrRecords(new com.tm.monitoring.CdrRecord[]{r});
        org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes(1000);
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(1000);
        ROContext.startService();
        Intent si = Shadows.shadowOf(app).getNextStartedService();
        System.out.println("service intent " + si);
        org.robolectric.android.controller.ServiceController<com.tm.monitoring.TMService> sc = Robolectric.buildService(com.tm.monitoring.TMService.class, si).create().startCommand(0, 1);
        idle(5);
        org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes(3 * 1024 * 1024);
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(5 * 1024 * 1024);
        idle(5);
        Activity u = Robolectric.buildActivity(com.ixvoza.usage.UsageActivity.class).setup().get();
        await(() -> false, 2000);
        shot(u, "Usage2");
        android.support.v4.view.ViewPager pager = u.findViewById(com.ixvoza.netperform.full.R.id.pager);
        pager.setCurrentItem(1);
        await(() -> false, 1000);
        shot(u, "Usage3");
        sc.destroy();
    }

    @Test
    public void screens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity np = Robolectric.buildActivity(com.ixvoza.permission.NoPermissionsActivity.class).setup().get();
        shot(np, "NoPermissions");
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        for (int i = 0; i < 3; i++) {
            SpeedTestHistoryEntry e = new SpeedTestHistoryEntry();
            e.setTime(System.currentTimeMillis() - i * 3600000L);
            e.setNetwork(i == 1 ? "mobile" : "wlan");
            e.setSpeedDownlink(20000 + i * 7000);
            e.setSpeedUplink(9000 - i * 2000);
            e.setPingMin(30 - i * 5);
            e.setLatitude(i == 2 ? 0 : 51.2);
            e.setLongitude(i == 2 ? 0 : 6.7);
            SpeedTestStore.save(e);
        }
        Activity h = Robolectric.buildActivity(com.ixvoza.speedtest.SpeedTestHistoryActivity.class).setup().get();
        idle(1);
        shot(h, "History");
        android.widget.ListView list = h.findViewById(com.ixvoza.netperform.full.R.id.list);
        System.out.println("rows " + list.getAdapter().getCount() + " children " + list.getChildCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent map = Shadows.shadowOf(h).getNextStartedActivityForResult().intent;
        Activity m = Robolectric.buildActivity(com.ixvoza.speedtest.SpeedTestHistoryMapActivity.class, map).setup().get();
        shot(m, "Map");
        Activity u = Robolectric.buildActivity(com.ixvoza.usage.UsageActivity.class).setup().get();
        idle(2);
        shot(u, "Usage");
        Activity in = Robolectric.buildActivity(com.ixvoza.info.InfoActivity.class).setup().get();
        shot(in, "Info");
        Activity ht = Robolectric.buildActivity(com.ixvoza.info.HowToActivity.class).setup().get();
        shot(ht, "HowTo");
        Activity ab = Robolectric.buildActivity(com.ixvoza.settings.AboutActivity.class).setup().get();
        idle(2);
        shot(ab, "About");
    }
}
