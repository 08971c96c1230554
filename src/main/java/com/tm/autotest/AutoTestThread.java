/*
 * Runs one task's Runnable on its own thread and holds that task's runners, so interrupting the
 * thread also stops the speed test or data transmission that is in progress.
 */
package com.tm.autotest;

public class AutoTestThread extends Thread
{
	SpeedTestRunner speedTestRunner = null;
	CallGenerator callGenerator = null;
	TransmissionTask transmissionTask = null;


	AutoTestThread(Runnable runnable)
	{
		super(runnable);
	}


	public void setCallGenerator( CallGenerator callGenerator) {
		this.callGenerator = callGenerator;
	}


	public void setSpeedTestRunner(SpeedTestRunner speedTestRunner) {
		this.speedTestRunner = speedTestRunner;
	}


	public void setTransmissionTask(TransmissionTask transmissionTask) {
		this.transmissionTask = transmissionTask;
	}


	@Override
	public void interrupt()
	{
		// The normal thread interrupt is sent first, then each runner that is set is stopped.
		super.interrupt();

		if (speedTestRunner != null) {
			speedTestRunner.abort();
		}

		if (transmissionTask != null) {
			transmissionTask.cancel();
		}
	}
}
