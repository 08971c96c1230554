/*
 * Tracks which installed apps' uids have moved network bytes, refreshing every 20 minutes on API
 * 22 and later. refreshUidTraffic runs an AsyncTask that reads the package list, sums each uid's
 * received and sent bytes from UidTrafficStats, and swaps a fresh uid-to-bytes map into uidTraffic
 * under the shared static lock. When the task completes it posts a delayed REFRESH_PACKAGES
 * message, and handleMessage turns that into the next refresh. getTrackedPackages reads the same
 * map under that lock to match uids back to packages, and a caller must start the first refresh.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.UidTrafficStats;
import com.lanberio.util.NetworkTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppUidTracker implements Handler.Callback {

    /**
     * Static, so every instance shares it; it guards the reads of uidTraffic and the swap that
     * replaces it.
     */
    private static final Object lock = new Object();

    /**
     * Twenty minutes in milliseconds, measured from the end of one refresh to the start of the
     * next.
     */
    private final static int UPDATE_INTERVAL = 20 * 60 * 1000;
    private final static int REFRESH_PACKAGES = 100;
    /**
     * The cap applies only while uidTraffic is empty; later refreshes add new uids without limit.
     */
    private final static int MAX_NUM_UIDS = 50;
    private Context context;
    private List<PackageInfo> installedPackages;
    private Handler handler;
    /**
     * Maps uid to the received plus sent byte total seen at the last refresh, and each refresh
     * replaces the whole map.
     */
    private SparseArray<Long> uidTraffic;
    private int sdkVersion;

    public AppUidTracker(Context context) {
        this.context = context;
        // Handler(Callback) binds to the constructing thread's Looper, so that thread must have
        // one, and the delayed refresh messages are delivered there.
        this.handler = new Handler(this);

        this.uidTraffic = new SparseArray<Long>();
        this.installedPackages = new ArrayList<PackageInfo>();

        this.sdkVersion = NetworkTools.getSdkVersion();
    }

    /**
     * Returns uid to PackageInfo for the installed packages whose uid is in the latest traffic
     * map, or an empty map when either list is empty. When several packages share one uid, the
     * later one in the list wins because put overwrites.
     */
    public HashMap<Integer, PackageInfo> getTrackedPackages() {
        HashMap<Integer, PackageInfo> trackedPackages = new HashMap<Integer, PackageInfo>();

        synchronized (lock) {
            if (uidTraffic == null || uidTraffic.size() <= 0 || installedPackages == null
                    || installedPackages.isEmpty())
                return trackedPackages;

            for (PackageInfo packageInfo : installedPackages) {
                int uid = packageInfo.applicationInfo.uid;

                if (uidTraffic.indexOfKey(uid) > -1)
                    trackedPackages.put(uid, packageInfo);
            }
        }

        return trackedPackages;
    }

    @SuppressWarnings("deprecation")
    public void refreshUidTraffic() {
        // Below API 22 nothing runs and nothing is scheduled, so the refresh loop never starts.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP_MR1)
            return;

        final AsyncTask uidTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                try {
                    super.onPreExecute();

                    // Cancelling here skips doInBackground, and a cancelled AsyncTask calls
                    // onCancelled instead of onPostExecute, so no further refresh is scheduled.
                    if (context == null)
                        cancel(true);
                    else {
                        PackageManager packageManager = context.getPackageManager();
                        installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
                    }
                } catch (Exception e) {
                    CoreMediator.countException(e);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    if (installedPackages == null || installedPackages.isEmpty() || uidTraffic == null)
                        return null;

                    int numCurrentUids = uidTraffic.size();
                    int numberUids = 0;

                    SparseArray<Long> newUidArray = new SparseArray<Long>();

                    for (PackageInfo packageInfo : installedPackages) {
                        int uid = packageInfo.applicationInfo.uid;
                        long traffic = UidTrafficStats.getRxBytes(uid) + UidTrafficStats.getTxBytes(uid);

                        // Uids with a zero or negative total are never tracked.
                        if (traffic <= 0)
                            continue;

                        if (numCurrentUids == 0) {
                            // first run: take up to MAX_NUM_UIDS uids with any traffic
                            if (numberUids < MAX_NUM_UIDS) {
                                newUidArray.put(uid, traffic);
                                numberUids += 1;
                            }
                        } else if (uidTraffic.indexOfKey(uid) >= 0) {
                            // known uid: keep it only if its traffic grew
                            if (traffic - uidTraffic.get(uid) > 0)
                                newUidArray.put(uid, traffic);
                        } else {
                            // A uid missing from the previous map is added whenever it has
                            // traffic. A known uid stored at 5000 bytes is dropped at 5000 and
                            // kept with 5200 at 5200.
                            newUidArray.put(uid, traffic);
                        }
                    }

                    synchronized (lock) {
                        uidTraffic.clear();
                        // The new map is fully built before the lock is taken, so
                        // getTrackedPackages sees either the old set or the new one, never a
                        // partial one.
                        uidTraffic = newUidArray;
                    }

                } catch (Exception e) {
                    CoreMediator.countException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                try {
                    super.onPostExecute(o);

                    if (handler != null)
                        handler.sendEmptyMessageDelayed(REFRESH_PACKAGES, UPDATE_INTERVAL);
                } catch (Exception e) {
                    CoreMediator.countException(e);
                }
            }

        };

        uidTask.execute();
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {

            switch (msg.what) {
                case REFRESH_PACKAGES:
                    refreshUidTraffic();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        // Returning false lets the Handler go on to its own handleMessage as well.
        return false;
    }

}
