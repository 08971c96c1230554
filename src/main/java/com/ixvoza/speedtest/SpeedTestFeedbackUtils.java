package com.ixvoza.speedtest;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;

import com.ixvoza.netperform.full.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Maps speed and latency values to feedback codes 101 (green), 102 (yellow) and 103 (orange).
 */
public final class SpeedTestFeedbackUtils {

    @ColorInt
    public static int getFeedbackColor(@STFeedback int feedback, Resources resources) {
        int color;
        switch (feedback) {
            case 101:
                color = resources.getColor(R.color.feedback_green);
                break;

            case 102:
                color = resources.getColor(R.color.color_ui_yellow);
                break;

            case 103:
                color = resources.getColor(R.color.feedback_orange);
                break;

            // Any other code gives a transparent color.
            default:
                color = resources.getColor(android.R.color.transparent);
                break;
        }
        return color;
    }

    public static
    @STFeedback
    int getDownloadFeedback(int downloadInKbps, int uploadInKbps) {
        final @STFeedback int feedback;
        // The top grade needs both values strictly above its bounds, while the middle grade
        // includes them. Download 4000 with upload 300 gives 102.
        if (downloadInKbps > 4000 && uploadInKbps > 200) {
            feedback = 101;
        } else if (downloadInKbps >= 1000 && uploadInKbps >= 200) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static
    @STFeedback
    int getUploadFeedback(int uploadInKbps, int downloadInKbps) {
        final @STFeedback int feedback;
        if (uploadInKbps > 2000 && downloadInKbps > 200) {
            feedback = 101;
        } else if (uploadInKbps >= 200 && downloadInKbps >= 200) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static
    @STFeedback
    int getPingFeedback(int pingInMs, int uploadInKbps) {
        final @STFeedback int feedback;
        if (pingInMs > 1000 && uploadInKbps > 500) {
            feedback = 101;
        } else if (pingInMs >= 200 && uploadInKbps >= 200) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static
    @STFeedback
    int getLatencyFeedback(int latencyInMs, int uploadInKbps) {
        final @STFeedback int feedback;
        if (latencyInMs > 500 && uploadInKbps > 500) {
            feedback = 101;
        } else if (latencyInMs >= 100 && uploadInKbps >= 100) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static String formatRemainingTime(int speedInKBps, Context context) {
        String second = context.getString(R.string.vodafone_feedback_sec);
        String minute = context.getString(R.string.vodafone_feedback_min);
        // With integer division, 2200 gives 120 seconds, 2000 gives 132 and shows "> 2" minutes,
        // and anything above 264000 gives 0 and "< 1" second. A speed of 0 never finishes, so it
        // shows "> 2" minutes too.
        int remainingTime = speedInKBps > 0 ? 264000 / speedInKBps : Integer.MAX_VALUE;
        String text;
        if (remainingTime < 1) {
            text = "< 1 " + second;
        } else if (remainingTime > 120) {
            text = "> 2 " + minute;
        } else {
            text = remainingTime + " " + second;
        }
        return text;
    }

    /**
     * Source-only marker with no value list, so nothing checks that annotated ints are 101 to 103.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STFeedback {}
}
