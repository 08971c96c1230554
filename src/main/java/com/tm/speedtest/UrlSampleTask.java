/*
 * Fetches the same URL up to count times in a row with HttpSample, keeping one result for each
 * response that is read completely. It then posts the list as message 313 and message 310 100 ms
 * later. The constructor sends 311 at once, on the thread that creates the task. A failure at any
 * step stops further samples, but the results gathered so far are still sent.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;
import java.util.ArrayList;

public final class UrlSampleTask extends SpeedTestTask
{
	private final String url;
	private volatile boolean running;
	private final Handler handler;
	private final int count;

	public UrlSampleTask(final Handler handler, final String url, int count)
	{
		super();
		this.running = true;
		this.handler = handler;
		this.url = url;
		this.count = count;
		handler.sendEmptyMessage(311);
	}

	@Override
	public void run()
	{
		HttpSample sample;
		URL httpUrl;
		final ArrayList<Object> resultList = new ArrayList<>(5);
		// running is volatile, so a cancel from another thread is seen at the next iteration; a
		// count of zero or an early cancel posts an empty list.
		for (int i = 0; running && (i < count); i++)
		{
			/**
			 * Step 1
			 */
			try
			{
				httpUrl = new URL(url);
			}
			catch (final Exception e)
			{
				e.getMessage();
				break;
			}
			sample = new HttpSample(httpUrl);

			/**
			 * Step 2
			 */
			try
			{
				sample.connect();
			}
			catch (final Exception e)
			{
				e.getMessage();
				break;
			}

			/**
			 * Step 3
			 */
			try
			{
				sample.sendRequest();
				sample.readStatusLine();
				sample.readHeaders();
			}
			catch (final Exception e)
			{
				e.getMessage();
				// After a connect succeeds, the sample is closed on every later path, including
				// failure.
				sample.close();
				break;
			}

			/**
			 * Step 4
			 */
			try
			{
				sample.readBody();
			}
			catch (final Exception e)
			{
				e.getMessage();
				sample.close();
				break;
			}
			sample.close();
			resultList.add(sample.toResult(0, ""));
		}
		handler.obtainMessage(313, resultList).sendToTarget();
		handler.sendEmptyMessageDelayed(310, 100);
	}

	@Override
	public void cancel()
	{
		running = false;
	}
}
