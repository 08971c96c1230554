/*
 * Fills one history row from a stored result: a date and time stamp, a network icon, download and
 * upload speeds, and the minimum ping. The network type picks the icon and its layout. Speeds
 * become Mbps text, with a floor for tiny values, and a zero ping is shown as unavailable. A
 * separate static helper scores a measurement against a target as 3, 1 or 0, or -1 when there is
 * no target.
 */
package com.ixvoza.speedtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.ixvoza.netperform.full.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SpeedTestHistoryViews {

    /**
     * The shared formatters put dd.MM.yyyy on the first line and HH:mm below it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static void bindHistoryRow(View view, SpeedTestHistoryItem item, Context context) {
        SpeedTestHistoryEntry speedTestResult = item.getSpeedTestResult();

        //in ListView alle darzustellenden Komponenten besorgen
        TextView dateView = (TextView) view.findViewById(R.id.date);
        // getTime is treated as epoch milliseconds, which is what java.util.Date expects.
        Date d = new Date(speedTestResult.getTime());
        dateView.setText(dateFormat.format(d) + "\n" + timeFormat.format(d));

        ImageView imageView = (ImageView) view.findViewById(R.id.network);
        TextView textView = (TextView)view.findViewById(R.id.networkdetail);

        // Networks other than "wlan" and "mobile" keep the icon, layout and detail text that the
        // inflated or recycled view already had.
        if(speedTestResult.getNetwork().equals("wlan")){
            // The drawable is decoded only to read its pixel size, so the view can be set to 75%
            // of it. For example, a 64×48 bitmap gives 48×36.
            Bitmap icon = BitmapFactory.decodeResource(CoreMediator.getContext().getResources(), R.drawable.ic_network_wlan);
            imageView.setImageResource(R.drawable.ic_network_wlan);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.width = (int) (icon.getWidth() * 0.75);
            params.height = (int) (icon.getHeight() * 0.75);
            imageView.setLayoutParams(params);
            textView.setVisibility(View.GONE);
        }

        if(speedTestResult.getNetwork().equals("mobile")){
            imageView.setImageResource(R.drawable.ic_network_mobile);
            // The mobile icon keeps its wrap-content size and is only centered.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageView.setLayoutParams(params);
            textView.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.speed_download))
                .setText(formatSpeed(speedTestResult.getSpeedDownlink(), context));
        ((TextView) view.findViewById(R.id.speed_upload)).setText(formatSpeed(speedTestResult.getSpeedUplink(), context));

        bindPingMin(view, speedTestResult);

    }

    private static void bindPingMin(View view, SpeedTestHistoryEntry speedTestResult) {

        double raw = speedTestResult.getPingMin();

        TextView textView  = (TextView) view.findViewById(R.id.pingavg);
        // Zero is treated as no measurement. Other values are truncated, not rounded, so 23.9
        // shows "23\n ms".
        if (raw != 0) {
            textView.setText(String.valueOf((int) raw) + "\n ms");
        } else {
            textView.setText("N/A");
        }
    }

    /**
     * Dividing by 1000 gives Mbps, so 25400 shows "25.4". Values from 1 to 99 would otherwise
     * round to "0.0" or "0.1", so all of them show 0.1. Zero and negative values fall through, and
     * 0 shows "0.0".
     */
    private static String formatSpeed(float value, Context context) {
        DecimalFormat format = new DecimalFormat("##0.0");
        // Speeds below 100 are shown as the minimum value 0.1
        if (value > 0 && value < 100) {
            return format.format(0.1) + "\n" + context.getString
                    (R.string.vodafone_speedo_unit_mbps);
        }
        return format.format(value / 1000f) + "\n" + context.getString
                (R.string.vodafone_speedo_unit_mbps);
    }

    /**
     * Returns -1 when target ≤ 0. With target 100 and reversed false: 100 or more gives 3, 50–99
     * gives 1, and below 50 gives 0. With reversed true, lower is better: below 100 gives 3,
     * 100–149 gives 1, and 150 or more gives 0.
     */
    public static int getSpeedRating(int current, int target, boolean reversed) {
        int r = 0;
        if (target > 0) {
            if (reversed) {
                if (current < target * 1d) {
                    r = 3;
                } else if (current < target * 1.5d) {
                    r = 1;
                }
            } else {
                if (current >= 1d * target) {
                    r = 3;
                } else if (current >= 0.5d * target) {
                    r = 1;
                }
            }
        } else {
            r = -1;
        }
        return r;
    }

}
