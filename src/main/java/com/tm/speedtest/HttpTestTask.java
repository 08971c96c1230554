/*
 * Runs a single HTTP fetch in stages: parse the URL, connect, send the request and read the status
 * line and headers, then read the body. The first stage that throws stops the fetch, keeps its
 * exception message, sets status 0 and sets a result code of 501 to 504 depending on the stage.
 * Once the sample exists it is closed and reported even after a failed stage.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;

/**
 * Fetches one URL and reports through the handler: 322 with the HttpPingSample, then 911 with 0 or 40.
 */
public class HttpTestTask extends SpeedTestTask
{
    private boolean running;
    private final Handler handler;
    private String url;
    
    public HttpTestTask(final Handler handler, final String url) {
        super();
        this.running = true;
        this.handler = handler;
        this.url = url;
    }
    
    @Override
    public void run() {
        String message = "";
        int statusCode;
        int resultCode = 0;
        HttpSample sample = null;
        // The labeled block lets each failing stage break straight to reporting. running is
        // checked only here, so a cancel() after this point does not stop a fetch in progress.
        attempt: {
            if (this.running) {
                URL url;
                try {
                    url = new URL(this.url);
                }
                catch (Exception ex) {
                    message = ex.getMessage();
                    statusCode = 0;
                    resultCode = 501;
                    break attempt;
                }
                sample = new HttpSample(url);
                try {
                    sample.connect();
                }
                catch (Exception ex) {
                    message = ex.getMessage();
                    statusCode = 0;
                    resultCode = 502;
                    break attempt;
                }
                try {
                    sample.sendRequest();
                    sample.readStatusLine();
                    sample.readHeaders();
                }
                catch (Exception ex) {
                    message = ex.getMessage();
                    statusCode = 0;
                    resultCode = 503;
                    break attempt;
                }
                try {
                    sample.readBody();
                }
                catch (Exception ex) {
                    message = ex.getMessage();
                    statusCode = 0;
                    resultCode = 504;
                    break attempt;
                }
                statusCode = sample.statusCode;
                this.running = false;
                break attempt;
            }
            // Reached only when the task was cancelled before starting; no sample exists then, so
            // only the final 40 is sent.
            statusCode = 0;
        }
        if (sample != null) {
            sample.close();
            final HttpPingSample httpResult = sample.toResult(resultCode, message);
            this.handler.obtainMessage(322, httpResult).sendToTarget();
        }
        Integer n;
        // Any failed stage sets status 0 and so gives 40, as does a completed fetch whose status
        // is 404.
        if (resultCode <= 0 && (statusCode == 200 || statusCode == 304)) {
            n = 0;
        }
        else {
            n = 40;
        }
        this.handler.obtainMessage(911, n).sendToTarget();
    }
    
    @Override
    public void cancel() {
        this.running = false;
    }
}
