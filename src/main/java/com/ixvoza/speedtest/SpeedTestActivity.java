/*
 * Runs a ping, download and upload speed test through a SpeedTestRunner and mirrors its progress
 * on screen with a needle gauge, three progress bars and result labels. The runner reports coded
 * events to onProgress, which advances the run by calling dispatchPhase or by posting codes to the
 * runner's handler. The activity's own Handler, with handleMessage as its callback, opens the
 * result screen and resets the views. Results collect as extras in one reused resultIntent that
 * the result activity receives. The gauge scale is static state chosen by network type, rebuilt
 * before each download and upload, and read by speedToAngle.
 */
package com.ixvoza.speedtest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.STConstants;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedTestRunner;
import com.tm.speedtest.TestConfig;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.DialogHelper;
import com.ixvoza.util.PreferenceStore;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SpeedTestActivity extends ToolbarActivity implements STProgressListener, Handler.Callback {

    /**
     * Gauge scale shared by every instance and rebuilt by configureSpeedScale, which must run
     * before speedToAngle is first used. speedLevels and speedAngles pair up index by index, and
     * linearSegmentFlags holds one entry per segment between them.
     */
    private static float[] speedLevels;
    private static float[] speedAngles;
    private static boolean[] linearSegmentFlags;
    private static int maxLevelIndex;
    private final int updateInterval = 1000;
    /**
     * Last dialog built by showStartDialog; its OK listener reads the don't-ask-again checkbox
     * from this dialog.
     */
    AppCompatDialog dialog;
    /**
     * Counts updateWaitProgress calls since the last resetViews; 40 ticks fill the wait bar.
     */
    int waitTicks = 0;
    /**
     * Set once in onCreate, so only the first onResume afterwards posts code 101 to the runner.
     */
    boolean pendingStart = false;
    /**
     * Speed in kbps from the latest progress event; the next needle animation starts from its
     * angle.
     */
    int lastSpeed;
    /**
     * elapsedRealtime of the last redraw that updateSpeedometerIfDue let through.
     */
    long lastUpdateTime;
    private ImageView needle;
    private ImageView speedo;
    private ImageView speedoScale;
    private Intent resultIntent;
    private TextView numberText;
    /**
     * Replaced by configureSpeedScale to suit the chosen scale; resetViews and updateSpeedometer
     * format the gauge number with it.
     */
    private DecimalFormat speedFormat = new DecimalFormat("#00.000");
    private DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");
    private SpeedTestRunner testManager;
    private View.OnClickListener startClickListener = new StartClickListener();
    private PowerManager.WakeLock wakeLock;
    /**
     * Blink phase of the ping bar: true means the next blink event fills the bar.
     */
    private boolean toggle = true;
    /**
     * The activity's own Handler, with handleMessage as its callback; it is also handed to the
     * runner when the runner is created.
     */
    private Handler handler;

    /**
     * Chooses the fast scale unless the active network is not Wi-Fi and the telephony network type
     * falls outside the fast range. With no active network the type is -1, so the mobile check
     * runs; a missing TelephonyManager or any exception keeps the fast default. Both scales use
     * the same angles from 1 to 90 degrees and differ only in their speed levels, which top out at
     * 300000 kbps on the fast scale and 42000 kbps on the slow one, so the same speed sits lower
     * on the fast gauge.
     */
    private void configureSpeedScale() {
        boolean fastNetwork = true;

        try {
            // A null ConnectivityManager or no active network both give type -1, which is not
            // Wi-Fi.
            ConnectivityManager cm = CoreMediator.getConnectivityManager();
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            int networkType = activeNetwork != null ? activeNetwork.getType() : -1;
            if (networkType != ConnectivityManager.TYPE_WIFI) {
                TelephonyManager tm = CoreMediator.getTelephonyManager();
                if (tm != null) {
                    int mobileType = tm.getNetworkType();
                    // Only mobile network types 13 and 14 use the fast scale
                    if (mobileType < 13 || mobileType >= 15) {
                        fastNetwork = false;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.info(logTag, ex.getMessage());
        }

        if (fastNetwork) {
            speedLevels = new float[] {
                0f,
                2000f,
                6000f,
                20000f,
                100000f,
                300000f
            };
            speedAngles = new float[] {
                1f,
                20f,
                38f,
                56f,
                74f,
                90f
            };

            // The first segment must stay linear because it starts at level 0, where the log10
            // ratio in speedToAngle would divide by zero; every later segment is logarithmic.
            linearSegmentFlags = new boolean[] {
                true,
                false,
                false,
                false,
                false
            };
            maxLevelIndex = speedLevels.length - 1;
            // Three integer digits suit the wider range: 5000 kbps shows as 005.00 here and as
            // 05.000 on the slow scale.
            speedFormat = new DecimalFormat("#000.00");
            if (speedoScale != null) {
                // The scale artwork is swapped to match the levels; speedoScale is null until
                // onCreate has looked it up.
                speedoScale.setImageResource(R.drawable.angle_values_4g_wifi);
            }
        } else {
            speedLevels = new float[] {
                0f,
                2000f,
                4000f,
                10000f,
                21000f,
                42000f
            };

            speedAngles = new float[] {
                1f,
                20f,
                38f,
                56f,
                74f,
                90f
            };

            linearSegmentFlags = new boolean[] {
                true,
                false,
                false,
                false,
                false
            };
            maxLevelIndex = speedLevels.length - 1;
            speedFormat = new DecimalFormat("#00.000");
            if (speedoScale != null) {
                speedoScale.setImageResource(R.drawable.angle_values_2g_3g);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds and configures the runner before super.onCreate, with ping, download, upload and
        // HTTP enabled and logging, feedback and notifications off. The runner shares this
        // activity's handler and reports back through onProgress.
        final TestConfig config = new TestConfig();
        config.setPingEnabled(true);
        config.setDownloadEnabled(true);
        config.setUploadEnabled(true);
        config.setHttpEnabled(true);
        config.setLogEnabled(false);
        config.setSkipPing(false);
        config.setFeedbackEnabled(false);
        // showStartDialog begins the run through dispatchPhase(9), after its dialog if it shows one.
        config.setAutoStart(false);
        config.setNotify(false);
        handler = new Handler(this);
        testManager = SpeedTestRunner.createWithHandler(getApplicationContext(), config, handler);
        testManager.setProgressListener(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        setupToolbar();

        // Any failure while wiring the views or the wake lock ends the activity, because later
        // callbacks use these fields without checks.
        try {
            resultIntent = new Intent(getApplicationContext(),
                    SpeedTestResultActivity.class);

            // A SCREEN_BRIGHT_WAKE_LOCK keeps the screen on during a run; onStartClicked acquires
            // it with a timeout.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        logTag);
            }

            needle = (ImageView) findViewById(R.id.needle);
            speedo = (ImageView) findViewById(R.id.speedo);
            speedoScale = (ImageView) findViewById(R.id.speedoScale);
            // Runs once the views exist, so the scale image already matches the current network.
            configureSpeedScale();

            // Posted so that it runs after the first layout pass, when speedo has a real height.
            speedo.post(new Runnable() {
                @Override
                public void run() {
                    adjustSpeedometerLayout();
                }
            });

            needle.refreshDrawableState();
            pendingStart = true;

            numberText = (TextView) findViewById(R.id.numbercontainerText);

        } catch (Exception ex) {
            Logger.info(logTag, ex.getMessage());
            finish();
        }
    }

    /**
     * Makes the scale image 7% taller than the speedometer; a 500 px speedometer gives a 535 px
     * scale. Errors are only logged.
     */
    private void adjustSpeedometerLayout() {
        try {
            int speedoHeight = speedo.getHeight();

            ImageView speedoScale = (ImageView) findViewById(R.id.speedoScale);

            ViewGroup.LayoutParams lp = speedoScale.getLayoutParams();
            lp.height = (int) (speedoHeight * 1.07f);
            speedoScale.setLayoutParams(lp);
            speedoScale.invalidate();
        } catch (Exception e) {
            Logger.info("SpeedTest",
                    "adjustLayoutSpeedometer(): " + e.getMessage() + "; "
                            + e.getStackTrace()
            );
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume stamps the reused result intent with the current time.
        resultIntent.putExtra("st.time.timestamp",
                System.currentTimeMillis());
        if (pendingStart) {
            testManager.getHandler().sendEmptyMessageDelayed(
                    101, 20);
            pendingStart = false;
        }
        // Selects tab 0 and clears any results left on screen.
        new TabNavigator(this).selectTab(0);
        resetViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only clears the views; the runner is cancelled later, in onStop.
        resetViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the runner whenever the activity stops being visible.
        testManager.cancel();
        resetViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener first keeps any event raised during or after cancel from calling
        // into this destroyed activity.
        testManager.clearProgressListener();
        testManager.cancel();
    }

    /**
     * The click listener is set again here because disableStartButton removes it; the history
     * button is always enabled together with start.
     */
    private void enableStartButton() {
        Button button = (Button) findViewById(R.id.button_start);
        button.setEnabled(true);
        button.setOnClickListener(startClickListener);

        // History button
        View historyButton = findViewById(R.id.history);
        historyButton.setEnabled(true);
    }

    private void disableStartButton() {
        Button btnStart = (Button) findViewById(R.id.button_start);
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(null);

        // History button
        View historyButton = findViewById(R.id.history);
        historyButton.setEnabled(false);
    }

    /**
     * Returns the screen to its idle look: the gauge replaces the feedback panel, result labels
     * are cleared and hidden, the three bars are emptied and shown, the value row replaces the
     * wait row, and the gauge number reads zero. Exceptions are logged, so a missing view leaves
     * the rest of the reset undone.
     */
    private void resetViews() {
        try {
            findViewById(R.id.progressFeedback).setVisibility(View.GONE);
            findViewById(R.id.speedoWrapper).setVisibility(View.VISIBLE);

            TextView downloadResultText = (TextView) findViewById(R.id.vf_speedtest_downloadresult);
            downloadResultText.setText("");
            downloadResultText.setVisibility(View.GONE);

            TextView uploadResultText = (TextView) findViewById(R.id.vf_speedtest_uploadresult);
            uploadResultText.setText("");
            uploadResultText.setVisibility(View.GONE);

            TextView pingResultText = (TextView) findViewById(R.id.vf_speedtest_pingresult);
            pingResultText.setText("");
            pingResultText.setVisibility(View.GONE);

            // Resetting the counter makes the wait bar fill from 0 on the next run.
            waitTicks = 0;
            ProgressBar waitBar = (ProgressBar) findViewById(
                    R.id.bar_wait_for_server);
            waitBar.setProgress(0);

            findViewById(R.id.resultBar_values).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.resultBar_wait_for_server).setVisibility(
                    View.INVISIBLE);

            ProgressBar bar_0 = (ProgressBar) findViewById(R.id.bar_0);
            bar_0.setProgress(0);
            bar_0.setVisibility(View.VISIBLE);

            ProgressBar bar_1 = (ProgressBar) findViewById(R.id.bar_1);
            bar_1.setProgress(0);
            bar_1.setVisibility(View.VISIBLE);

            ProgressBar bar_2 = (ProgressBar) findViewById(R.id.bar_2);
            bar_2.setProgress(0);
            bar_2.setVisibility(View.VISIBLE);
            numberText.setText(speedFormat.format(0.0));

        } catch (Exception e) {
            Logger.info(logTag, e.getMessage());
        }
    }

    /**
     * Bar index 0 is download, 1 is upload and 2 is ping; any other index is ignored.
     */
    private void setBarProgress(int percent, int barIndex) {
        if (barIndex == 0) {
            ProgressBar bar_0 = (ProgressBar) findViewById(R.id.bar_0);
            bar_0.setProgress(percent);
        } else if (barIndex == 1) {
            ProgressBar bar_1 = (ProgressBar) findViewById(R.id.bar_1);
            bar_1.setProgress(percent);
        } else if (barIndex == 2) {
            ProgressBar bar_2 = (ProgressBar) findViewById(R.id.bar_2);
            bar_2.setProgress(percent);
        }
    }

    /**
     * Limits needle redraws to one per 100 ms; calls inside that window are dropped, not queued.
     */
    private void updateSpeedometerIfDue(int fromKbps, int toKbps) {

        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdateTime >= 100) {
            lastUpdateTime = now;
            updateSpeedometer(fromKbps, toKbps);
        }
    }

    /**
     * Shows the target speed divided by 1000, then animates the needle from the old angle to the
     * new one.
     */
    private void updateSpeedometer(int fromKbps, int toKbps) {

        numberText.setText(speedFormat.format(toKbps / 1000.0f));
        // speedToAngle returns 1 to 90 degrees, and subtracting 90 turns these into rotations from
        // -89 up to 0, so the top of the scale is the needle's unrotated position.
        float fromAngle = speedToAngle(fromKbps) - 90;
        float toAngle = speedToAngle(toKbps) - 90;
        int width = needle.getWidth();

        int height = needle.getHeight();
        // Forces the needle view to a square using its smaller side before the rotation pivot is
        // read.
        int side = Math.min(width, height);
        ViewGroup.LayoutParams layoutParams = needle.getLayoutParams();
        layoutParams.height = side;
        layoutParams.width = side;
        needle.setLayoutParams(layoutParams);
        needle.invalidate();

        int width2 = needle.getWidth();
        int height2 = needle.getHeight();
        // The pivot is the point (side, side), the lower-right corner of the square. The sizes are
        // read again after setLayoutParams, but no new layout has run yet, so these are still the
        // on-screen sizes.
        float pivotX = Math.min(width2, height2);
        float pivotY = Math.min(width2, height2);

        RotateAnimation rotateAnimation = new RotateAnimation(
                fromAngle, toAngle, pivotX, pivotY
        );

        rotateAnimation.setStartOffset(0L);
        // A 20 ms animation with fillAfter leaves the needle at the target angle until the next
        // animation starts.
        rotateAnimation.setDuration(20L);
        rotateAnimation.setFillAfter(true);
        rotateAnimation
                .setInterpolator(new AccelerateDecelerateInterpolator());

        needle.startAnimation(rotateAnimation);
    }

    /**
     * Maps a speed in kbps onto the gauge. It clamps the speed to the first and last level, finds
     * the first segment whose upper level reaches it, and interpolates the angle linearly or by
     * log10 ratio as linearSegmentFlags says. On the fast scale, 10000 kbps falls in 6000..20000,
     * so t = log10(10000/6000) / log10(20000/6000) ≈ 0.222 / 0.523 ≈ 0.424, which gives 38 + 0.424
     * × 18 ≈ 45.6 degrees. In the linear first segment, 1000 kbps gives 1 + 0.5 × 19 = 10.5.
     */
    private static float speedToAngle(int speed) {
        // Out-of-range speeds pin to the ends: negative values give 1 degree and anything above
        // the top level gives 90.
        float clamped = Math.min(Math.max(speed, speedLevels[0]),
                speedLevels[maxLevelIndex]);

        int idx = -1;
        for (int i = 1; i <= maxLevelIndex; i++) {
            if (clamped <= speedLevels[i]) {
                idx = i;
                break;
            }
        }

        // After clamping, the loop finds a segment whenever the scale has two or more levels; this
        // guard returns the lowest angle only for a single-level scale.
        if (idx <= 0 || idx > maxLevelIndex) {
            return speedAngles[0];
        }

        boolean linear = linearSegmentFlags[idx - 1];
        float lo = speedLevels[idx - 1];
        float hi = speedLevels[idx];
        float aLo = speedAngles[idx - 1];
        float aHi = speedAngles[idx];

        float t = linear
                ? (clamped - lo) / (hi - lo)
                : (float) (Math.log10(clamped / lo) / Math.log10(hi / lo));
        return aLo + t * (aHi - aLo);
    }

    /**
     * For each threshold in STConstants.bitrateThresholds that is below the current value, posts
     * code 20 carrying that threshold, 100 ms apart, and lowers the current value to it, so a
     * later threshold is only sent if it is lower still. A positive doneMsg follows 1000 ms after
     * the last step: with three thresholds sent at 0, 100 and 200 ms, it goes at 1300 ms. A
     * doneMsg of -1 posts nothing after the steps.
     */
    private void sendLevelMessages(int currentKbps, int doneMsg) {
        int delay = 0;
        for (int i = 0; i < STConstants.bitrateThresholds.length; i++) {
            int level = STConstants.bitrateThresholds[i];
            if (level < currentKbps) {
                Message msg = testManager.getHandler().obtainMessage(
                        20, level);
                testManager.getHandler().sendMessageDelayed(msg,
                        delay);
                delay += 100;
                currentKbps = level;
            }
        }
        if (doneMsg > 0) {
            testManager.getHandler().sendEmptyMessageDelayed(
                    doneMsg, delay + 1000);
        }
    }

    private void showUploadSkipped() {
        showUploadResult("skipped");
    }

    private void showPingSkipped() {
        showPingResult("skipped");
    }

    private void clearPendingResult() {
        return;
    }

    /**
     * Each show*Result method hides its bar and shows the text label in its place; resetViews
     * brings the bar back.
     */
    private void showDownloadResult(String text) {
        TextView c = (TextView) findViewById(R.id.vf_speedtest_downloadresult);
        c.setText(text);
        c.setVisibility(View.VISIBLE);
        View bar_0 = findViewById(R.id.bar_0);
        bar_0.setVisibility(View.GONE);
    }

    private void showUploadResult(String text) {
        TextView c = (TextView) findViewById(R.id.vf_speedtest_uploadresult);
        c.setText(text);
        c.setVisibility(View.VISIBLE);
        View bar_1 = findViewById(R.id.bar_1);
        bar_1.setVisibility(View.GONE);
    }

    private void showPingResult(String text) {
        TextView c = (TextView) findViewById(R.id.vf_speedtest_pingresult);
        c.setText(text);
        c.setVisibility(View.VISIBLE);
        View bar_2 = findViewById(R.id.bar_2);
        bar_2.setVisibility(View.GONE);
    }

    // Called after the ping test has completed
    private void startTestRun() {
        // Posts code 1 at once and code 101 a second later to the runner, and records the active
        // network's type name for the result screen. With a valid country code the feedback panel
        // takes over the gauge; otherwise code 1002 on this activity's handler opens the result
        // screen after one second.
        testManager.getHandler().sendEmptyMessage(1);
        testManager.getHandler().sendEmptyMessageDelayed(
                101, 1000);

        ConnectivityManager cm = CoreMediator.getConnectivityManager();
        final NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        if (networkInfo != null) {
            resultIntent.putExtra("st.network.type",
                    networkInfo.getTypeName());
        }

        if (NetworkTools.hasValidCountryCode()) {
            showProgressFeedback();
        } else {
            handler.sendEmptyMessageDelayed(1002, 1000);
        }
    }

    // Called when the feedback run has finished
    private void finishTest() {
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(101);

        // Comparison values reach the result intent only when the feedback JSON is present,
        // non-empty and marked valid; otherwise the extras removed in onStartClicked stay absent.
        if (testManager.feedbackJson != null) {
            if (testManager.feedbackJson.length() != 0 && testManager.feedbackValid) {
                resultIntent.putExtra("st.fb.dl",
                        testManager.downlinkFeedback
                );
                resultIntent.putExtra("st.fb.ul",
                        testManager.uplinkFeedback);
                resultIntent.putExtra("st.fb.ping",
                        testManager.pingFeedback);
            }
        }

        handler.sendEmptyMessage(1002);
    }

    /**
     * Swaps the gauge for the feedback panel and posts code 600 to the runner; finishTest runs
     * when onProgress receives code 601.
     */
    private void showProgressFeedback() {
        findViewById(R.id.progressFeedback).setVisibility(View.VISIBLE);
        findViewById(R.id.speedoWrapper).setVisibility(View.GONE);
        testManager.getHandler().sendEmptyMessage(600);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {

                case 1001:
                    resetViews();
                    break;

                case 1002:
                    ActivityNavigator.start(this, resultIntent);
                    // Three seconds after the result screen opens, the views are reset, so the
                    // gauge is idle when the user returns.
                    handler.sendEmptyMessageDelayed(
                            1001, 3000);

                    break;

                case 2000: {
                    Bundle bundle = msg.getData();

                    if (bundle != null) {
                        // The disclaimer text arrives as a JSON string in the message bundle;
                        // parse or apply errors are reported without stopping the handler.
                        if (bundle.containsKey("SPEEDTEST_DISCLAIMER_TEXT")) {
                            try {
                                JSONObject jsonDisclaimer = new JSONObject(
                                        bundle.getString(
                                                "SPEEDTEST_DISCLAIMER_TEXT")
                                );
                                SpeedTestNotificationHelper.applyNotificationSettings(jsonDisclaimer);
                            } catch (Exception ex) {
                                ROContext.onException(ex);
                            }
                        }
                    }
                }
                break;
            }
        } catch (Exception ex) {
            ROContext.onException(ex);
        }
        return true;
    }

    private void retryTest() {
        // Posts code 1 at once and code 21 a second later to the runner; onProgress code 21 resets
        // the views and the gauge and re-enables start.
        testManager.getHandler().sendEmptyMessage(
                1);
        testManager.getHandler().sendEmptyMessageDelayed(
                21, 1000);
    }

    void onStartClicked() {
        // Stamps the run's start time in day.month.year hour:minute form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date now = new Date();
        resultIntent.putExtra("st.time.formated", ""
                + sdf.format(now));
        // The intent is reused, so an earlier run's comparison values must not carry over.
        resultIntent.removeExtra("st.fb.dl");
        resultIntent.removeExtra("st.fb.ul");
        resultIntent.removeExtra("st.fb.ping");

        // Without a connection, a dialog explains it and start stays usable. With a connection,
        // the buttons lock, the wait row replaces the value row, and the runner starts at phase 0.
        if (!NetworkTools.isNetworkConnected()) {
            DialogHelper.showDialog(this, getString(
                            R.string.vodafone_speedo_alert_no_dataconnection_title),
                    getString(
                            R.string.vodafone_speedo_alert_no_dataconnection_text),
                    DialogHelper.CancelReason.CancelByClose, null);
            enableStartButton();

        } else {
            // Clean up GUI
            resetViews();

            disableStartButton();
            findViewById(R.id.resultBar_values)
                    .setVisibility(View.INVISIBLE);
            findViewById(R.id.resultBar_wait_for_server)
                    .setVisibility(View.VISIBLE);
            ProgressBar waitBar = (ProgressBar) findViewById(
                    R.id.bar_wait_for_server);
            waitBar.setProgress(0);

            // The wait row stays on screen until resetViews restores the value row.
            testManager.dispatchPhase(0);

            // Switch screen ON
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The lock times out after 120000 ms, two minutes, unless it is released first; a
                // lock that is already held is left as it is.
                wakeLock.acquire(120000);
            }
        }
    }

    /**
     * Animates the needle from the last speed back to zero and unlocks the start and history
     * buttons.
     */
    private void resetSpeedometer() {
        updateSpeedometer(lastSpeed, 0);
        lastSpeed = 0;
        enableStartButton();
    }

    void prepareDownload() {
        // The scale is rebuilt in case the network changed since the start, then download phase 2
        // begins and the views are cleared.
        configureSpeedScale();
        testManager.dispatchPhase(2);
        resetViews();
    }

    private void onDownloadProgress(int percent, int speed) {
        // lastSpeed is updated even when the redraw is throttled, so the next animation starts
        // from this speed.
        setBarProgress(percent, 0);
        updateSpeedometerIfDue(lastSpeed, speed);
        lastSpeed = speed;
    }

    private void onDownloadFinished() {
        // Success needs error code 0 and no cancel. The rate is converted, formatted with one
        // decimal (12.34 becomes 12.3) and stored raw, formatted and with its unit; then the
        // needle steps down and 201 starts the upload through prepareUpload. On failure the
        // download shows error, upload and ping show skipped, and retryTest resets the run.
        int lastBitrate = testManager.getDownloadClientResult();

        if (testManager.getErrorCode() == 0 && testManager.isCancelled() == false) {
            double downloadSpeed = ActivityNavigator.convertSpeed(
                    testManager.getDownloadClientResult());
            String formattedSpeed = oneDecimalFormat.format(downloadSpeed);
            String unit = ActivityNavigator.getSpeedUnit();
            showDownloadResult(formattedSpeed + " " + unit);
            resultIntent.putExtra("st.dl.raw", testManager.getDownloadClientResult());
            resultIntent.putExtra("st.dl.value", formattedSpeed);
            resultIntent.putExtra("st.dl.unit", "" + unit);
            sendLevelMessages(lastBitrate, 201);

        } else {
            sendLevelMessages(lastBitrate, -1);
            showDownloadResult("error");
            showUploadSkipped();
            showPingSkipped();
            clearPendingResult();
            retryTest();
        }
    }

    /**
     * Reached from onProgress code 1002: it alerts that the server is unavailable and returns the
     * screen to idle with start enabled.
     */
    public void handleServerError() {
        showServerUnavailableAlert();
        resetViews();
        enableStartButton();
    }

    private void prepareUpload() {
        configureSpeedScale();
        // Zeroing lastSpeed makes the first upload animation start from the bottom of the gauge.
        lastSpeed = 0;
        testManager.dispatchPhase(3);
    }

    private void onUploadProgress(int percent, int speed) {
        setBarProgress(percent, 1);
        updateSpeedometerIfDue(lastSpeed, speed);
        lastSpeed = speed;
    }

    private void onUploadFinished() {
        // Drops the needle to zero first, then follows onDownloadFinished. On success it stores
        // the upload extras and queues 312, which starts the ping test. On failure upload shows
        // error, ping shows skipped, and the run is retried.
        updateSpeedometer(lastSpeed, 0);
        int lastBitrate = testManager.getUploadClientResult();

        if (testManager.getErrorCode() == 0 && testManager.isCancelled() == false) {
            double uploadSpeed = ActivityNavigator.convertSpeed(
                    testManager.getUploadClientResult());
            String formattedSpeed = oneDecimalFormat.format(uploadSpeed);
            String unit = ActivityNavigator.getSpeedUnit();
            showUploadResult(formattedSpeed + " " + unit);
            resultIntent.putExtra("st.ul.raw", testManager.getUploadClientResult());
            resultIntent.putExtra("st.ul.value", formattedSpeed);
            resultIntent.putExtra("st.ul.unit", unit + "");
            sendLevelMessages(lastBitrate, 312);

        } else {
            sendLevelMessages(lastBitrate, -1);
            showUploadResult("error");
            showPingSkipped();
            clearPendingResult();
            retryTest();
        }
    }

    private void startPingTest() {
        testManager.dispatchPhase(6);
    }

    private void onPingResult() {

        // A cancelled run marks ping as error and retries. Otherwise it posts 301 after 100 ms,
        // the code onProgress uses to blink the ping bar.
        if (testManager.isCancelled()) {
            showPingResult("error");
            retryTest();
        } else {
            testManager.getHandler().sendEmptyMessageDelayed(
                    301, 100);
        }
    }

    private void onPingComplete() {

        // Fails only when both ICMP and HTTP ping report errors, or when the run was cancelled;
        // one working method is enough.
        if ((testManager.getIcmpErrorCode() != 0 && testManager.getHttpPingErrorCode() != 0)
                || testManager.isCancelled()) {
            showPingResult("error");
            clearPendingResult();
            retryTest();
        } else {
            // Reports the HTTP ping minimum when the ICMP average is 0 or larger than a positive
            // minimum. An average of 48 with a minimum of 31 gives 31.
            int ping = testManager.getPingAvg();
            if (ping == 0) {
                ping = testManager.getHttpPingMin();
            } else if (testManager.getHttpPingMin() > 0 && ping > testManager.getHttpPingMin()) {
                ping = testManager.getHttpPingMin();
            }
            showPingResult(String.valueOf(ping) + " ms");

            resultIntent.putExtra("st.ping.raw", ping);
            resultIntent.putExtra("st.ping.value", "" + ping);
            resultIntent.putExtra("st.ping.unit", "ms");
            // After a good ping, startTestRun moves on to the feedback panel or the result screen.
            startTestRun();
        }
    }

    @Override
    public void onProgress(int what, int arg1, int arg2) {

        // Download events use codes 100, 102 and 103, upload events 200, 202 and 203, and ping
        // events 300 to 313. onDownloadFinished queues 201 to start the upload, and
        // onUploadFinished queues 312 to start the ping. For progress codes, arg1 is a bar
        // percentage and arg2 is a speed in kbps.
        switch (what) {

            case 10:
                prepareDownload();
                break;

            case 11:
                // Code 11 moves the needle without throttling and advances the wait bar one tick.
                updateSpeedometer(lastSpeed, arg2);
                lastSpeed = arg2;
                updateWaitProgress();
                break;

            case 20:
                updateSpeedometer(lastSpeed, arg2);
                lastSpeed = arg2;
                break;

            case 21:
                resetViews();
                resetSpeedometer();
                break;

            case 100:
                onDownloadFinished();
                break;

            case 101:
                resetSpeedometer();
                break;

            case 102:
            case 103:
                onDownloadProgress(arg1, arg2);
                break;

            case 200:
                onUploadFinished();
                break;

            case 201:
                prepareUpload();
                break;

            case 202:
            case 203:
                onUploadProgress(arg1, arg2);
                break;

            case 300:
                // Resetting toggle here makes the next ping run's first blink fill the bar.
                toggle = true;
                onPingComplete();
                break;

            case 313:
                setBarProgress(arg1, 2);
                break;

            case 302:
            case 304:
                // 302 or 304 empties the bar and then, through the fallthrough, fills it again;
                // the bar ends at 100 with toggle false, so the next 301 or 303 empties it.
                setBarProgress(0, 2);
                toggle = true;
                // falls through to blink the ping bar
            case 301:
            case 303:
                if (toggle) {
                    setBarProgress(100, 2);
                } else {
                    setBarProgress(0, 2);
                }
                toggle = !toggle;
                break;

            case 310:
                onPingResult();
                break;

            case 312:
                startPingTest();
                break;

            case 1001:
                updateWaitProgress();
                break;

            case 1002:
                handleServerError();
                break;

            case 1000:
                showStartDialog();
                break;

            case 601:
                finishTest();
                break;
        }
    }

    private void updateWaitProgress() {
        // Forty ticks fill the bar: tick 10 shows 25 percent, and from tick 40 on the bar stays at
        // 100.
        int progress = waitTicks * 100 / 40;
        ProgressBar waitBar = (ProgressBar) findViewById(
                R.id.bar_wait_for_server);
        if (progress <= 100) {
            waitBar.setProgress(progress);
        } else {
            waitBar.setProgress(100);
        }

        waitTicks++;
    }

    /**
     * Its public (View) signature suits a layout onClick handler.
     */
    public void showHistory(View view) {
        ActivityNavigator.start(this, new Intent(this,
                SpeedTestHistoryActivity.class));
    }

    /**
     * Trims both texts and joins them with a blank line made of two CRLFs. A null or blank text is
     * dropped, and two missing texts give an empty string; " A " and "B" give A, a blank line,
     * then B.
     */
    private static String combineMessages(String firstMessage,
                                          String secondMessage) {
        boolean firstAvailable = false;
        boolean secondAvailable = false;
        String result = "";
        firstAvailable = (firstMessage != null && firstMessage.trim().length() > 0);
        secondAvailable = (secondMessage != null && secondMessage.trim().length() > 0);
        if (firstAvailable) {
            result += firstMessage.trim();
        }
        if (firstAvailable && secondAvailable) {
            result += "\r\n\r\n";
        }
        if (secondAvailable) {
            result += secondMessage.trim();
        }
        return result;
    }

    private void showStartDialog() {
        // Decides whether a confirmation dialog comes before phase 9. On a roaming mobile network
        // the run starts at once, because the start button already showed its roaming warning
        // before calling onStartClicked.
        boolean startWithoutDialog = true;

        if (NetworkTools.isMobileNetworkActive() && CoreMediator.isRoaming()) {
            // No message dialog
            testManager.dispatchPhase(9);
            return;
        }

        boolean isServiceRunning = ROContext.isServiceRunning();
        boolean needsServiceAlert = !isServiceRunning;
        // Hints stay null when they are not needed, and combineMessages then leaves them out.
        String serviceHint = null;
        String notificationHint = null;
        if (needsServiceAlert) {
            serviceHint = SpeedTestNotificationHelper.getStartServiceSummary(getApplicationContext());
        }

        // The cellular warning depends on a stored preference that the dialog's checkbox can turn
        // off.
        boolean needsCellularAlert = PreferenceStore.getWarnCellular();
        if (needsCellularAlert) {
            notificationHint = SpeedTestNotificationHelper.getNotificationText(getApplicationContext());
            if (notificationHint == null || notificationHint.trim().length() == 0) {
                // If no hint has been returned, don't show warning dialog
                needsCellularAlert = false;
            }
            // needsServiceAlert only decides showDontAskAgain below.
            if (SpeedTestNotificationHelper.shouldShowNotificationPrompt()) {
                needsServiceAlert = true;
            }
        }

        String dialogMessage = combineMessages(
                serviceHint, notificationHint);

        // A dialog is shown when the service isn't running or a non-blank cellular hint is due.
        // startWithoutDialog true means stage 9 starts without one.
        if (needsCellularAlert || !isServiceRunning) {
            // We won't start the test yet
            startWithoutDialog = false;
        }

        if (startWithoutDialog) {
            testManager.dispatchPhase(9);
        } else {

            // Copied into a final local so the anonymous listener can read it.
            final boolean serviceRunning = isServiceRunning;

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (!serviceRunning) {
                        ROContext.startService();
                    }

                    testManager.dispatchPhase(9);


                    // The listener's dialog parameter shadows the field, so the field is reached
                    // through SpeedTestActivity.this; a checked box stops future cellular warnings
                    // and an unchecked one keeps them.
                    if (SpeedTestActivity.this.dialog != null) {
                        if (SpeedTestActivity.this.dialog.findViewById(
                                R.id.checkboxDontAskAgain) != null) {
                            CheckBox cb = (CheckBox) SpeedTestActivity.this.dialog.findViewById(
                                    R.id.checkboxDontAskAgain);
                            if (cb.isChecked()) {
                                PreferenceStore.setWarnCellular(false);
                            } else {
                                PreferenceStore.setWarnCellular(true);
                            }
                        }
                    }
                    dialog.dismiss();

                }
            };

            // Cancelling leaves the run unstarted: start is enabled again and the views are reset.
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enableStartButton();
                    dialog.dismiss();
                    resetViews();
                }
            };

            // The checkbox is offered only when the service is already running and no notification
            // prompt is pending.
            boolean showDontAskAgain = !needsServiceAlert;
            dialog = DialogHelper.showDialog(this, getString(R.string.vodafone_footer_item_speedtest), dialogMessage, okListener, cancelListener, showDontAskAgain);
        }

    }

    private void showServerUnavailableAlert() {
        // Informational alert with only an OK button and no listener.
        DialogHelper.showDialog(this,
                getString(R.string.vodafone_general_hint),
                getString(R.string.vodafone_speedo_server_not_available),
                getString(android.R.string.ok), null);
    }

    /**
     * Start button handler: on a mobile network while roaming it shows a roaming warning first;
     * otherwise it starts the test directly.
     */
    private final class StartClickListener implements
            View.OnClickListener {

        public StartClickListener() {
            super();
        }

        @Override
        public void onClick(final View view) {

            if (NetworkTools.isMobileNetworkActive()) {
                if (CoreMediator.isRoaming()) {
                    showWarningDialog();
                } else {
                    onStartClicked();
                }
            } else {
                onStartClicked();
            }

        }

        private void showWarningDialog() {
            // The message joins the roaming notice with the service hint, which is added only when
            // the service is stopped.
            String roamingHint = SpeedTestNotificationHelper.getRoamingNotice(getApplicationContext());
            final boolean isServiceRunning = ROContext.isServiceRunning();
            String serviceHint = null;
            if (!isServiceRunning) {
                serviceHint = SpeedTestNotificationHelper.getStartServiceSummary(getApplicationContext());
            }

            String dialogMessage = combineMessages(
                    roamingHint,
                    serviceHint);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK starts the service if it was stopped, then takes the same start path as a
                    // direct tap.
                    if (!isServiceRunning) {
                        ROContext.startService();
                    }

                    onStartClicked();
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only re-enables start; no run has begun yet.
                    enableStartButton();
                    dialog.dismiss();
                }
            };
            DialogHelper.showDialog(SpeedTestActivity.this,
                    getString(
                            R.string.vodafone_speedo_warning_hint),
                    dialogMessage,
                    getString(R.string.vodafone_general_ok),
                    okListener,
                    cancelListener,
                    DialogHelper.CancelReason.CancelByCancel);

        }
    }
}
