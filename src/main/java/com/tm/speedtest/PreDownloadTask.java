/*
 * Generates download traffic by fetching one test file from the given host over HTTP and throwing
 * its bytes away. run goes through stages: build the URL, open and connect, get the input stream,
 * then read it to the end. A failure at any stage ends the loop. The stream and connection are
 * held in fields so that cancel, called from another thread, can close them. After the loop exits,
 * the handler is sent message 320.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Pre Download traffic generation task
 */
public class PreDownloadTask extends SpeedTestTask
{
	private final String url;
	private InputStream stream;
	private HttpURLConnection connection;
	private final Handler handler;
	/**
	 * Cleared by cancel, and also at the end of every pass, so the outer loop body runs at most
	 * once.
	 */
	private boolean running;

	/**
	 * Class constructor
	 * 
	 * @param handler
	 *            Handler notified when the download is done
	 * @param host
	 *            Base URL of the test server
	 */
	public PreDownloadTask(final Handler handler, final String host)
	{
		super();
		this.stream = null;
		this.connection = null;
		this.running = true;
		// Appends a random int, which may be negative, as the query parameter, so the URL differs
		// for each task instance.
		this.url = host + "/testfolder/testvec_00512.bin?param=" + (new Random()).nextInt();
		this.handler = handler;
	}

	@Override
	public void run()
	{
		final Thread thread = Thread.currentThread();
		long startTime, startTraffic, endTime;

		// allocate buffer
		final byte[] buffer = new byte[128 * 1024];
		// If the thread is already interrupted or cancel came first, no request is made, but
		// message 320 is still sent.
		while ((!thread.isInterrupted()) && this.running)
		{
			/**
			 * Stage 0
			 */

			startTime = SystemClock.elapsedRealtime();
			startTraffic = TrafficStats.getTotalRxBytes();

			URL httpUrl;
			try
			{
				httpUrl = new URL(this.url);
			}
			catch (final Exception e)
			{
				e.getMessage();
				this.running = false;
				Logger.logException("RO.PreDLMultiTask", e);
				break;
			}

			/**
			 * Stage 1
			 */

			startTraffic = TrafficStats.getTotalRxBytes();
			startTime = SystemClock.elapsedRealtime();
			try
			{
				this.connection = (HttpURLConnection) httpUrl.openConnection();
				this.connection.setRequestMethod("GET");
			}
			catch (final Exception e)
			{
				e.getMessage();
				this.running = false;
				Logger.logException("RO.PreDLMultiTask", e);
				break;
			}
			// stage 2
			startTraffic = TrafficStats.getTotalRxBytes();
			startTime = SystemClock.elapsedRealtime();
			try
			{
				this.connection.connect();
				endTime = SystemClock.elapsedRealtime();

			}
			catch (final Exception e)
			{
				e.getMessage();
				this.running = false;
				Logger.logException("RO.PreDLMultiTask", e);
				break;
			}
			// stage 3
			startTraffic = TrafficStats.getTotalRxBytes();
			startTime = SystemClock.elapsedRealtime();
			try
			{

				startTime = SystemClock.elapsedRealtime();
				this.stream = this.connection.getInputStream();
				endTime = SystemClock.elapsedRealtime();
			}
			catch (final Exception e)
			{
				e.getMessage();
				this.running = false;
				Logger.logException("RO.PreDLMultiTask", e);
				// Disconnects a connection that connected but gave no stream, then drops the
				// reference so cancel does not touch it again; the break skips stage 5.
				final HttpURLConnection failedConnection = this.connection;
				if (failedConnection != null)
				{
					failedConnection.disconnect();
				}
				this.connection = null;
				break;
			}
			// stage 4
			try
			{
				startTime = SystemClock.elapsedRealtime();
				int readCount = this.stream.read(buffer);
				endTime = SystemClock.elapsedRealtime();
				// Reading stops at end of stream, where read returns -1, or on a zero-length read,
				// or once cancel or an interrupt is seen between reads.
				while ((readCount > 0) && !thread.isInterrupted() && this.running)
				{
					startTime = SystemClock.elapsedRealtime();
					readCount = this.stream.read(buffer);
					endTime = SystemClock.elapsedRealtime();
				}
			}
			catch (final Exception e)
			{
				// Any read exception, including one raised after cancel closes the stream, ends
				// the pass without logging; the cleanup below still runs.
				e.getMessage();
				this.running = false;
			}
			// stage 5
			try
			{
				// The null checks cover the case where cancel has already closed the stream and
				// connection and cleared the fields.
				if (this.stream != null)
				{
					this.stream.close();
					this.stream = null;
				}
			}
			catch (final Exception e)
			{
				Logger.logException("RO.PreDLMultiTask", e);
			}
			if (this.connection != null)
			{
				try
				{
					this.connection.disconnect();
				}
				catch (final NullPointerException e)
				{
					CoreMediator.countException(e);
				}
				this.connection = null;
			}

			this.running = false;
		}
		// Sent after every exit from the loop, whether the file was read fully, a stage failed or
		// the task was cancelled.
		this.handler.obtainMessage(320, null).sendToTarget();
		Logger.verbose("Speedtest_Speed", "Init DL done");
	}

	@Override
	public void cancel()
	{
		// The flag is cleared first so run's read loop stops at its next check; the stream and
		// connection are then closed and nulled so run's cleanup skips them.
		this.running = false;
		Logger.warning("RO.PreDLMultiTask", "Interrupt()");
		try
		{
			if (this.stream != null)
			{
				Logger.warning("RO.PreDLMultiTask", "Close input stream.");
				this.stream.close();
				this.stream = null;
			}
		}
		catch (final Exception e)
		{
			Logger.logException("RO.PreDLMultiTask", e, "Could not close input stream.", false);
		}
		if (this.connection != null)
		{
			Logger.warning("RO.PreDLMultiTask", "Disconnect HttpURLConnection.");
			try
			{
				this.connection.disconnect();
				this.connection = null;
			}
			catch (final Exception e)
			{
				Logger.logException("RO.PreDLMultiTask", e, "Could not disconnect.", false);
			}
		}

		Logger.warning("RO.PreDLMultiTask", "Interrupt done.");
	}

}
