package com.ixvoza.speedtest;

import static com.ixvoza.main.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.tm.corelib.ROContext;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.speedtest.SpeedTestStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SpeedTestHistoryTest extends AppTest {

    private static final long HOUR = 3600000L;

    @Before
    public void grant() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
    }

    @Test
    public void historySortsByEachColumnDeletesWithUndoAndOpensAnEntryOnTheMap() {
        long now = System.currentTimeMillis();
        save(now - 3 * HOUR, "wlan", 30000, 2000, 40, 51.5);
        save(now - 2 * HOUR, "mobile", 10000, 8000, 20, 48.1);
        save(now - HOUR, "wlan", 20000, 5000, 0, 52.5);
        SpeedTestHistoryActivity history = open();

        assertOrder(history, 20000, 10000, 30000);
        tap(history, "Network");
        assertOrder(history, 10000, 20000, 30000);
        tap(history, "Down");
        assertOrder(history, 30000, 20000, 10000);
        tap(history, "Up");
        assertOrder(history, 10000, 20000, 30000);
        tap(history, "Ping");
        assertOrder(history, 10000, 30000, 20000);
        tap(history, "Date");
        assertOrder(history, 20000, 10000, 30000);

        // select the newest, delete it, undo
        selectFirstAndDelete(history);
        assertOrder(history, 10000, 30000);
        tap(history, "Undo");
        assertOrder(history, 20000, 10000, 30000);
        assertEquals(3, SpeedTestStore.getEntries(0).length);

        // delete it for good: it leaves the store when the snackbar times out
        selectFirstAndDelete(history);
        idle(5);
        assertEquals(2, SpeedTestStore.getEntries(0).length);
        assertOrder(history, 10000, 30000);

        // the map shows the entry (ping 20 ms) and deletes it
        ListView list = history.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult forMap = Shadows.shadowOf(history).getNextStartedActivityForResult();
        Activity map = Robolectric.buildActivity(SpeedTestHistoryMapActivity.class, forMap.intent).setup().get();
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.map)).getMap();
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(48.1, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("20\n ms", ((TextView) map.findViewById(R.id.pingavg)).getText().toString());
        tap(map, "Delete");
        assertTrue(map.isFinishing());
        Shadows.shadowOf(history).receiveResult(forMap.intent, Shadows.shadowOf(map).getResultCode(), Shadows.shadowOf(map).getResultIntent());
        idle(5);
        assertOrder(history, 30000);
        assertEquals(1, SpeedTestStore.getEntries(0).length);
    }

    @Test
    public void anEntryWithoutLocationShowsANoteAndAnEmptyHistoryItsHint() {
        save(System.currentTimeMillis(), "mobile", 10000, 8000, 20, 0);
        SpeedTestHistoryActivity history = open();
        ListView list = history.findViewById(R.id.list);

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(Shadows.shadowOf(history).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        selectFirstAndDelete(history);
        idle(5);
        assertEquals(0, SpeedTestStore.getEntries(0).length);
        assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
        assertFalse(history.getToolbar().getMenu().findItem(R.id.select).isEnabled());
    }

    @Test
    public void aSecondDeleteBeforeTheFirstSnackbarTimesOutDeletesBoth() {
        long now = System.currentTimeMillis();
        save(now - HOUR, "wlan", 30000, 2000, 40, 51.5);
        save(now, "mobile", 10000, 8000, 20, 48.1);
        SpeedTestHistoryActivity history = open();

        selectFirstAndDelete(history);
        selectFirstAndDelete(history);
        idle(5);
        assertEquals(0, SpeedTestStore.getEntries(0).length);
        assertOrder(history);
    }

    private static void save(long time, String network, int down, int up, double ping, double latitude) {
        SpeedTestHistoryEntry entry = new SpeedTestHistoryEntry();
        entry.setTime(time);
        entry.setNetwork(network);
        entry.setSpeedDownlink(down);
        entry.setSpeedUplink(up);
        entry.setPingMin(ping);
        entry.setLatitude(latitude);
        entry.setLongitude(latitude == 0 ? 0 : 7.0);
        SpeedTestStore.save(entry);
    }

    private static SpeedTestHistoryActivity open() {
        SpeedTestHistoryActivity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class).setup().get();
        idle(1);
        return history;
    }

    private static void selectFirstAndDelete(SpeedTestHistoryActivity history) {
        tap(history, "Select");
        ListView list = history.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        tap(history, "Delete");
    }

    private static void assertOrder(SpeedTestHistoryActivity history, int... downloads) {
        idle(1);
        ListView list = history.findViewById(R.id.list);
        assertEquals(downloads.length, list.getAdapter().getCount());
        for (int i = 0; i < downloads.length; i++) {
            SpeedTestHistoryItem item = (SpeedTestHistoryItem) list.getAdapter().getItem(i);
            assertEquals(downloads[i], item.getSpeedTestResult().getSpeedDownlink());
        }
    }
}
