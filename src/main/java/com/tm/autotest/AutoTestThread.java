package com.tm.autotest;

public class AutoTestThread extends Thread
{
	SpeedTestRunner cleaner = null;
	CallGenerator runner = null;
	TransmissionTask stopper = null;


	AutoTestThread(Runnable runnable)
	{
		super(runnable);
	}


	public void setRunner( CallGenerator runner) {
		this.runner = runner;
	}


	public void setCleaner(SpeedTestRunner cleaner) {
		this.cleaner = cleaner;
	}


	public void setStopper(TransmissionTask stopper) {
		this.stopper = stopper;
	}


	@Override
	public void interrupt()
	{
		// Besides the normal interrupt, this aborts a running speed test and cancels a
		// transmission; the call generator is not touched.
		super.interrupt();

		if (cleaner != null) {
			cleaner.abort();
		}

		if (stopper != null) {
			stopper.cancel();
		}
	}
}
