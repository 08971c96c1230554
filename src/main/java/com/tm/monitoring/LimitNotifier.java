package com.tm.monitoring;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tm.limits.CallLimit;
import com.tm.limits.Limit;
import com.tm.limits.LimitListener;
import com.tm.limits.SmsLimit;
import com.tm.limits.TrafficLimit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tells the user, by a notification per limit, that a traffic, call or SMS limit has reached its
 * warning level or its limit. When the limits are re-read, the notifications of limits that no
 * longer exist are removed.
 */
public class LimitNotifier implements LimitListener {

    private static final String CHANNEL_ID = "tm_limits";
    private static final int NOTIFICATION_BASE = 4200;

    /**
     * The limits notified so far, by limit id.
     */
    private final Map<Long, Limit> notified = new HashMap<Long, Limit>();

    @Override
    public void onWarningReached(Limit limit) {
        notify(limit, describe(limit) + ": warning level reached");
    }

    @Override
    public void onLimitReached(Limit limit) {
        notify(limit, describe(limit) + ": limit reached");
    }

    public void updateTrafficLimits(List<TrafficLimit> limits) {
        removeMissing(TrafficLimit.class, limits);
    }

    public void updateCallLimits(List<CallLimit> limits) {
        removeMissing(CallLimit.class, limits);
    }

    public void updateSmsLimits(List<SmsLimit> limits) {
        removeMissing(SmsLimit.class, limits);
    }

    private String describe(Limit limit) {
        if (limit instanceof TrafficLimit) {
            return "Data limit";
        } else if (limit instanceof CallLimit) {
            return "Call limit";
        } else if (limit instanceof SmsLimit) {
            return "SMS limit";
        }
        return "Limit";
    }

    private synchronized void notify(Limit limit, String text) {
        try {
            Context context = CoreMediator.getContext();
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Limits",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(CoreMediator.getAppLabel())
                    .setContentText(text)
                    .setAutoCancel(true);

            manager.notify(notificationId(limit), builder.build());
            notified.put(limit.getId(), limit);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    private synchronized void removeMissing(Class<? extends Limit> kind, List<? extends Limit> limits) {
        try {
            NotificationManager manager = (NotificationManager) CoreMediator.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Iterator<Map.Entry<Long, Limit>> entries = notified.entrySet().iterator();

            while (entries.hasNext()) {
                Limit old = entries.next().getValue();

                if (kind.isInstance(old) && !containsId(limits, old.getId())) {
                    if (manager != null) {
                        manager.cancel(notificationId(old));
                    }
                    entries.remove();
                }
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    private boolean containsId(List<? extends Limit> limits, long id) {
        if (limits != null) {
            for (Limit limit : limits) {
                if (limit.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private int notificationId(Limit limit) {
        return NOTIFICATION_BASE + (int) (limit.getId() & 0xFFFF);
    }
}
