/*
 * Runs one HTTP GET download and times it. Before the body is read, it records five checkpoints
 * through the controller (indices 0 to 4), one after each setup step. Each checkpoint pairs
 * elapsed realtime with the device-wide received-byte counter. It then reads the body in 128 KiB
 * chunks and passes each read's start time, end time and count to the sample buffer. Each setup
 * stage that fails sets its own error code and breaks, and a clean finish clears running, so the
 * loop body runs at most once. cancel() runs on another thread, clears running and closes the
 * shared stream and connection.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends SpeedTestTask {
	
	/**
	 * controller gets the indexed checkpoints, the progress check and the final report; callback
	 * gets one record per read.
	 */
	private final SpeedCollector controller;
	private final SpeedCollector.SampleBuffer callback;
	private final String url;

	/**
	 * Volatile because cancel() writes it from another thread while run() polls it between reads.
	 */
	private volatile boolean running = true;
	/**
	 * Kept in fields rather than locals so that cancel() and releaseConnection() can close them.
	 */
	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	
	public DownloadTask(SpeedCollector controller, SpeedCollector.SampleBuffer callback, String url) {
		super();
		this.controller = controller;
		this.callback=callback;
		this.url=url;
	} 

	

	@Override
	public void run() {
		int error = 0;
		String errorText = "";
		
		Thread thread = Thread.currentThread();

		final byte[] data = new byte[1024*128];
		
		// If the thread is already interrupted, the body is skipped and onTaskDone receives 0 and
		// an empty string.
		while(!thread.isInterrupted() && running){
			final long t1=SystemClock.elapsedRealtime();
			final long b1=TrafficStats.getTotalRxBytes();
			
			// The counter covers all traffic on the device, so other transfers also show up in the
			// byte deltas.
			controller.setSample(0, t1, b1);

			URL urlInstance = null;
			try {
				urlInstance = new URL(url);

				final long b2=TrafficStats.getTotalRxBytes();
				final long t2=SystemClock.elapsedRealtime();
				
				controller.setSample(1, t2, b2);

			}
			catch (Exception ex) {
				errorText = ex.getMessage();
				error = 501;
				running=false;
				Logger.logException("RO.DLMultiTask", ex);
				break;
			}
			
			try {
				// Open the connection
				connection = (HttpURLConnection)urlInstance.openConnection();
				connection.setRequestMethod("GET");
				
				final long b3=TrafficStats.getTotalRxBytes();
				final long t3=SystemClock.elapsedRealtime();
				
				controller.setSample(2, t3, b3);

				// Connecting after checkpoint 2 makes the span from 2 to 3 cover connection setup.
				connection.connect();
			} catch (Exception e) {
				errorText = e.getMessage();
				error = 502;
				running=false;
				Logger.logException("RO.DLMultiTask", e);
				// Break skips the release after the read stage, so each error path releases the
				// connection itself.
				releaseConnection();
				break;
			}

			try {
				final long b4b=TrafficStats.getTotalRxBytes();
				SystemClock.elapsedRealtime();

				final long t4=SystemClock.elapsedRealtime();

				controller.setSample(3, t4, b4b);

				// Get the content of the response
				inputStream = connection.getInputStream();
				
				final long b5=TrafficStats.getTotalRxBytes();
				final long t5=SystemClock.elapsedRealtime();

				// getInputStream returns once response headers arrive, so 3 to 4 spans the wait
				// for the server's reply.
				controller.setSample(4, t5, b5);
			} catch (Exception e) {
				errorText = e.getMessage();
				error = 503;
				running=false;
				Logger.logException("RO.DLMultiTask", e);
				releaseConnection();
				break;
			}

			try {
				// Read the data
				long t6 = SystemClock.elapsedRealtime();
				// The first read is recorded before the loop so the loop condition can test it; at
				// end of stream read is -1 and that is recorded too.
				int read = inputStream.read(data);
				long t6b=SystemClock.elapsedRealtime();
				
				callback.addRecord(t6, t6b, read);
				
				while (read > 0 && !thread.isInterrupted() && running ) {
					final long ta=SystemClock.elapsedRealtime();
					read = inputStream.read(data);
					final long tb=SystemClock.elapsedRealtime();
					
					callback.addRecord(ta, tb, read);
					
					// A true result ends reading early with no error; the connection is still
					// released below.
					if (controller.checkProgress())
						break;
				}
			} catch (Exception e) {
				// A read that throws because cancel() closed the stream ends up here as 505.
				error = 505;
				errorText = e.getMessage();
				running=false;
				releaseConnection();
				break;
			}

			releaseConnection();

			running=false;
		}

		controller.onTaskDone(error, errorText);
	}


	/**
	 * Nulls each field after closing it, so a second call does nothing. Close failures are logged
	 * and disconnect failures are counted.
	 */
	private void releaseConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
			Logger.logException("RO.DLMultiTask", e);
		}
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				CoreMediator.countException(e);
			}
			connection = null;
		}
	}

	@Override
	public void cancel() {
		running=false;
		
		Logger.warning("RO.DLMultiTask", "Interrupt()");

		try {
			if (inputStream != null) {
				Logger.warning("RO.DLMultiTask", "Close input stream.");
				inputStream.close();
				inputStream=null;
			}
		} catch (Exception e) {
			Logger.logException("RO.DLMultiTask", e, "Could not close input stream.", false);
		}
		
		if(connection!=null){
			Logger.warning("RO.DLMultiTask","Disconnect HttpURLConnection.");
			try {
				connection.disconnect();
				connection=null;
			} catch (Exception e) {
				Logger.logException("RO.DLMultiTask", e, "Could not disconnect.", false);
			}
		}
		
		Logger.warning("RO.DLMultiTask", "Interrupt done.");
	}
}
