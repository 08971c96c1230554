/*
 * Runs the command in RilLogTrace.riLogCommand on a background thread and sends message 5 to the
 * caller's handler once the process yields any output. The constructor creates a timeout handler
 * on the constructing thread's looper. After the log-permission check, doInBackground posts a
 * ten-second timeout to that handler; if it fires, handleMessage cancels the task and destroys the
 * shared process. The process field is volatile because the background thread writes it and the
 * handler thread reads it.
 */
package com.tm.monitoring.calls;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.CoreMediator;
import com.tm.config.PermissionChecker;

import java.io.BufferedInputStream;
import java.io.IOException;

public class CallProbeTask extends AsyncTask implements Handler.Callback {

    private static final int CMD_PHONE_PROBE_CLEARED = 5;

    Handler resultHandler;

    /**
     * Must run on a thread with a Looper, since new Handler(this) binds to the current thread's
     * looper.
     */
    public CallProbeTask(Handler resultHandler){
        this.resultHandler = resultHandler;
        this.timeoutHandler = new Handler(this);
    }

    @Override
    protected Object doInBackground(Object[] params) {

        BufferedInputStream mLoggerInputStream = null;
        process = null;
        final byte[] buffer = new byte[90];
        int count;

        try {

            if (!PermissionChecker.hasReadLogsPermission())
                return null;

            if (timeoutHandler != null)
                timeoutHandler.sendEmptyMessageDelayed(PROBE_TIMEOUT, TIME_PROBE_TIMEOUT);

            process = Runtime.getRuntime().exec(RilLogTrace.riLogCommand);

            // instantiate the inputstream
            mLoggerInputStream = new BufferedInputStream(process.getInputStream());

            // read until the first output or the end of the stream
            count = 0;
            // Blocks until the process writes at least one byte or closes its output; a
            // zero-length read loops again.
            while ((count = mLoggerInputStream.read(buffer)) != -1) {
                if (count > 0)
                    break;
            }
            // Nothing is sent when the stream ends empty or reading throws, so the caller hears
            // only of output seen.
            if (count > 0 && resultHandler != null)
                resultHandler.sendEmptyMessage(CMD_PHONE_PROBE_CLEARED);
        } catch (final IOException e) {
            CoreMediator.countException(e);
        } finally {
            try {
                if (mLoggerInputStream != null) {
                    mLoggerInputStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (final IOException e) {
                //ignore exception
            }
        }

        return null;
    }

    private static final int PROBE_TIMEOUT = 1;
    public static final long TIME_PROBE_TIMEOUT = 10000;
    private Handler timeoutHandler;
    private volatile Process process;

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case PROBE_TIMEOUT:
                    // cancel(true) interrupts the background thread if the probe is still running;
                    // destroying the process ends a read that blocks on its output.
                    CallProbeTask.this.cancel(true);
                    if (process != null)
                        process.destroy();
                    break;
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return false;
    }
}
