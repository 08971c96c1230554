/*
 * Runs the system ping command with a count of five against one host and reports the parsed result
 * through the handler. It sends 302 once the process has started and waits for the process to
 * exit. It then reads the whole standard output into a buffer, closes the process streams and
 * destroys the process. Finally it sends 304 with a PingResult built from that output and any
 * error. cancel() clears running, closes the stream and buffer and destroys the process, for
 * whichever of them exist so far.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PingTask extends SpeedTestTask
{
    private final String host;
    private final Handler handler;
    /**
     * Both fields are volatile so that changes made by cancel() from another thread are seen by
     * run().
     */
    private volatile boolean running;
    private volatile Process process;
    private InputStream inputStream;
    private ByteArrayOutputStream outputBuffer;
    
    public PingTask(final Handler handler, final String host) {
        super();
        this.running = true;
        this.process = null;
        this.inputStream = null;
        this.outputBuffer = null;
        this.handler = handler;
        this.host = host;
    }
    
    @Override
    public void run() {
        final Thread currentThread = Thread.currentThread();
        String errorMessage = "";
        int errorCode = 0;
        // The loop makes at most one attempt, because every path either breaks or clears running
        // at its end. Any stop before the buffer exists leaves null output, which the parser
        // reports as 506 whatever code was set here.
        while (!currentThread.isInterrupted() && this.running) {
            final Runtime runtime = Runtime.getRuntime();
            try {
                this.process = runtime.exec(new String[] { "ping", "-c 5", this.host });
                // A cancel() during exec may have found process still null, so the new process is
                // destroyed here.
                if (!this.running) {
                    this.process.destroy();
                }
            }
            catch (Exception ex) {
                errorMessage = ex.getMessage();
                this.running = false;
                errorCode = 506;
                break;
            }
            if (this.process == null) {
                errorCode = 503;
                errorMessage = "Ping failed";
            }
            else {
                try {
                    this.handler.sendEmptyMessage(302);
                    // Output is read only after the process exits; destroying the process from
                    // cancel() ends this wait.
                    this.process.waitFor();
                }
                catch (Exception ex) {
                    errorMessage = ex.getMessage();
                    this.running = false;
                    errorCode = 506;
                    break;
                }
                int bytesRead = 0;
                try {
                    this.inputStream = this.process.getInputStream();
                }
                catch (Exception value) {
                    this.running = false;
                    errorCode = 503;
                    errorMessage = value.getMessage();
                    break;
                }
                final byte[] b = new byte[1024];
                this.outputBuffer = new ByteArrayOutputStream();
                // read returns -1 at the end of the stream, which ends the loop. A read error
                // keeps whatever was buffered so far.
                while (bytesRead > -1) {
                    try {
                        bytesRead = this.inputStream.read(b);
                        if (bytesRead > 0) {
                            this.outputBuffer.write(b, 0, bytesRead);
                        }
                    }
                    catch (Exception value) {
                        errorMessage = value.getMessage();
                        this.running = false;
                        errorCode = 503;
                        break;
                    }
                }
            }
            this.running = false;
        }
        final Process finished = this.process;
        if (finished != null) {
            try {
                finished.getOutputStream().close();
                finished.getInputStream().close();
                finished.getErrorStream().close();
            }
            catch (IOException ex) {}
            finished.destroy();
        }
        String s = null;
        if (this.outputBuffer != null) {
            s = this.outputBuffer.toString();
        }
        this.handler.obtainMessage(304, PingParser.buildPingResult(s, this.host, errorCode, errorMessage)).sendToTarget();
    }
    
    @Override
    public void cancel() {
        this.running = false;
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            }
            catch (IOException ex) {}
        }
        if (this.outputBuffer != null) {
            try {
                this.outputBuffer.close();
            }
            catch (IOException ex) {}
        }
        if (this.process != null) {
            this.process.destroy();
        }
    }
}
