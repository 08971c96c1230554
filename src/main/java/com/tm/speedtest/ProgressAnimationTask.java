/*
 * Sends a short series of progress values to the handler as message 11. They rise by half each
 * step from 100 up to the target, then fall by a third each step until below 50, then two zeros
 * follow. Message 10 is sent last. Each step waits 20 ms.
 */
package com.tm.speedtest;

import android.os.Handler;

/**
 * Provides progress animation values
 */
final class ProgressAnimationTask extends SpeedTestTask
{
	private int targetCount;
	private final Handler handler;
	private boolean running;

	/**
	 * Class constructor
	 */
	public ProgressAnimationTask(final Handler handler, int targetCount)
	{
		super();
		this.running = true;
		this.handler = handler;
		this.targetCount = targetCount;
	}

	@Override
	public void run()
	{
		final Thread thread = Thread.currentThread();
		long count;
		while ((!thread.isInterrupted()) && this.running)
		{
			try
			{
				// start
				count = 100;
				while (count < this.targetCount)
				{
					Thread.sleep(20);
					handler.obtainMessage(11, (int) count).sendToTarget();
					// With target 300, the values sent are 100, 150 and 225, then 300, 200, 133,
					// 88 and 58; integer division truncates. A target of 100 or less skips the
					// rising phase.
					count = (count * 3) / 2;
				}
				count = this.targetCount;
				while (count > 50)
				{
					Thread.sleep(20);
					handler.obtainMessage(11, (int) count).sendToTarget();
					count = (count * 2) / 3;
				}
				// end
				Thread.sleep(200);
				handler.obtainMessage(11, (int) 0).sendToTarget();
				Thread.sleep(200);
				handler.obtainMessage(11, (int) 0).sendToTarget();
			}
			catch (final InterruptedException e)
			{
				// Do nothing
			}
			// An interrupt skips the rest of the series, but the flag is still cleared, so the
			// loop runs once and message 10 is sent.
			this.running = false;
		}
		// animation ended
		handler.sendEmptyMessage(10);
	}

	@Override
	public void cancel()
	{
		this.running = false;
	}
}
