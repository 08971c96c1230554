/*
 * Grades a download and upload rate in kbps for four uses (video, audio, browsing and messaging),
 * each with its own green and yellow thresholds. It also turns a grade into a color and formats a
 * time estimate from the download rate. Every method is static and works only on its arguments and
 * resources.
 */
package com.ixvoza.speedtest;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;

import com.ixvoza.netperform.full.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Maps the download and upload speeds to feedback codes 101 (green), 102 (yellow) and 103 (orange).
 */
public final class SpeedTestFeedbackUtils {

    @ColorInt
    public static int getFeedbackColor(@STFeedback int feedback, Resources resources) {
        int color;
        // Codes other than 101 to 103 map to a transparent color, so an unknown grade draws
        // nothing.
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

            default:
                color = resources.getColor(android.R.color.transparent);
                break;
        }
        return color;
    }

    public static
    @STFeedback
    int getVideoFeedback(int downloadInKbps, int uploadInKbps) {
        final @STFeedback int feedback;
        // Green needs both rates strictly above the limits, while yellow allows equality: 4000
        // down with 300 up is yellow, as is 1000 with 200; 999 down is orange.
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
    int getAudioFeedback(int downloadInKbps, int uploadInKbps) {
        final @STFeedback int feedback;
        // Any upload below 200 gives orange here, whatever the download: 5000 down with 150 up is
        // 103.
        if (downloadInKbps > 2000 && uploadInKbps > 200) {
            feedback = 101;
        } else if (downloadInKbps >= 200 && uploadInKbps >= 200) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static
    @STFeedback
    int getBrowsingFeedback(int downloadInKbps, int uploadInKbps) {
        final @STFeedback int feedback;
        // Browsing needs more upload for green than video or audio does: 2000 down with 400 up is
        // only yellow.
        if (downloadInKbps > 1000 && uploadInKbps > 500) {
            feedback = 101;
        } else if (downloadInKbps >= 200 && uploadInKbps >= 200) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static
    @STFeedback
    int getMessagingFeedback(int downloadInKbps, int uploadInKbps) {
        final @STFeedback int feedback;
        // These are the lowest limits of the four uses: 100 down with 100 up still reaches yellow.
        if (downloadInKbps > 500 && uploadInKbps > 500) {
            feedback = 101;
        } else if (downloadInKbps >= 100 && uploadInKbps >= 100) {
            feedback = 102;
        } else {
            feedback = 103;
        }
        return feedback;
    }

    public static String formatRemainingTime(int downloadInKbps, Context context) {
        String second = context.getString(R.string.vodafone_feedback_sec);
        String minute = context.getString(R.string.vodafone_feedback_min);
        // With integer division, 2200 gives 120 seconds, 2000 gives 132 and shows "> 2" minutes,
        // and anything above 264000 gives 0 and "< 1" second. A speed of 0 never finishes, so it
        // shows "> 2" minutes too.
        int remainingTime = downloadInKbps > 0 ? 264000 / downloadInKbps : Integer.MAX_VALUE;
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
     * SOURCE retention means the annotation only marks intended values for tools and readers; it
     * is not kept in compiled classes, and nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STFeedback {}
}
