/*
 * Fills a 600 KiB buffer with random bytes and makes one chunked HTTP upload. It records
 * checkpoints 0 to 4 (elapsed time and the device-wide transmitted-byte counter) as the URL is
 * parsed, the connection opened and connected, and the output stream obtained. It writes 1 KiB
 * slices of the buffer in a cycle, recording each write, until interrupt, cancel, or
 * controller.checkProgress() returns true. It then drains the response between two addSample
 * calls. After the loop the output stream and connection are closed and onTaskDone gets the error
 * code.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.lanberio.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class UploadTask extends SpeedTestTask {
	
	private final SpeedCollector controller;
	private final SpeedCollector.SampleBuffer callback;
	
	private final String url;

	private volatile boolean running = true;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	
	public UploadTask(SpeedCollector controller, SpeedCollector.SampleBuffer callback, String url) {
		super();
		this.controller = controller;
		this.callback=callback;
		this.url=url;
	}



	@Override
	public void run() {
		Logger.warning("RO.ULMultiTask", "run()");
		int error = 0;
		String errorText = "";
		
		Thread thread = Thread.currentThread();

		// 1024 * 600 = 614400 bytes, written in turn as the loop cycles.
		final byte[] data = new byte[1024*600];
		
		Random r = new Random(System.currentTimeMillis());
		r.nextBytes(data);

		URL urlInstance = null;
		
		// Runs once unless it breaks on an error, since the body ends by clearing running.
		while(!thread.isInterrupted() && running){
			controller.setSample(0, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
			
			
			try {
				
				Logger.warning("RO.ULMultiTask", "URL="+url);
				
				urlInstance = new URL(url);
				
				controller.setSample(1, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

			}
			catch (Exception ex) {
				errorText = ex.getMessage();
				error = 501;
				running=false;
				Logger.logException("RO.ULMultiTask", ex);
				break;
			}
			
			try {

				// Open the connection
				connection = (HttpURLConnection)urlInstance.openConnection();
				connection.setDoOutput(true);
				// Zero selects the default chunk length, so the body is streamed without a
				// declared Content-Length.
				connection.setChunkedStreamingMode(0);
				
				controller.setSample(2, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

				connection.connect();
				
				controller.setSample(3, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

			} catch (Exception e) {
				errorText = e.getMessage();
				error = 502;
				running=false;
				Logger.logException("RO.ULMultiTask", e);
				break;
			}

			try {
				outputStream = connection.getOutputStream();
				
				controller.setSample(4, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

			} catch (Exception e) {
				errorText = e.getMessage();
				error = 504;
				running=false;
				Logger.logException("RO.ULMultiTask", e);
				break;
			}

			try {
				
				int offset = 0;
				// length is never reassigned, so length > 0 stays true. The loop ends only on
				// interrupt, cancel, checkProgress or an exception.
				int length = 1024;
				
				long t7 = SystemClock.elapsedRealtime();
				outputStream.write(data, offset, length);
				long t7b = SystemClock.elapsedRealtime();
				callback.addRecord(t7, t7b, length);
				offset += length;
				
				while (length > 0 && !thread.isInterrupted() && running) {
					
					final long t8 = SystemClock.elapsedRealtime();
					outputStream.write(data, offset, length);
					final long t8b = SystemClock.elapsedRealtime();
					
					callback.addRecord(t8, t8b, length);
					
					offset += length;
					// Example: after the write at offset 612352, offset is 613376, and 613376 +
					// 1024 = 614400 reaches data.length, so the next write starts at 0.
					if (offset + length >= data.length) {
						offset = 0;
					}

					if (controller.checkProgress())
						break;

				}

			} catch (Exception e) {
				// A write that throws because cancel() closed the stream is reported here as 505.
				error = 505;
				errorText = e.getMessage();
				running=false;
				Logger.logException("RO.ULMultiTask", e);
				break;
			}
			
			try {
				// Reading the response data
				inputStream = connection.getInputStream();

				// The 10-byte buffer only drains the reply; its content is discarded.
				byte buffer[] = new byte[10];
				
				controller.addSample(SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

				while (inputStream.read(buffer) > 0);

				controller.addSample(SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());

			} catch (Exception e) {
				Logger.logException("RO.ULMultiTask", e);
			}

			running=false;
		}

		// Every path closes the stream and the connection here, once the loop has ended.
		OutputStream openOut = outputStream;
		// cancel() can null the field from another thread, so it is read once into a local before
		// the check and the close.
		if(openOut!=null){
			try {
				openOut.close();
			} catch (Exception e) {
				Logger.logException("RO.ULMultiTask", e, "Could not close output stream.");
			}
			outputStream=null;
		}
		HttpURLConnection openConnection = connection;
		if(openConnection!=null){
			openConnection.disconnect();
			connection=null;
		}

		controller.onTaskDone(error, errorText);
	}


	@Override
	public void cancel() {
		// Closing the output stream first can unblock a write that is waiting; each field is
		// nulled only if its close succeeds.
		running=false;
		
		Logger.warning("RO.ULMultiTask", "Interrupt()");

		
		if(outputStream!=null){
			Logger.warning("RO.ULMultiTask", "Close output stream.");

			try {
				outputStream.close();
				outputStream=null;
			} catch (IOException e) {
				Logger.logException("RO.ULMultiTask", e, "Could not close output stream.");
			}
		}
		
		if(inputStream!=null){
			Logger.warning("RO.ULMultiTask", "Close input stream.");

			try {
				inputStream.close();
				inputStream=null;
			} catch (IOException e) {
				Logger.logException("RO.ULMultiTask", e, "Could not close input stream.");
			}
		}
		
		if(connection!=null){
			Logger.warning("RO.ULMultiTask", "Disconnect HttpURLConnection.");

			try {
				connection.disconnect();
				connection=null;
			} catch (Exception e) {
				Logger.logException("RO.ULMultiTask", e, "Could not disconnect.");
			}
		}
		
		Logger.warning("RO.ULMultiTask", "Interrupt done.");
	}
}
