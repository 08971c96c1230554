package com.tm.speedtest;

/**
 * One piece of speed-test work, run on its own thread. cancel() is called from another thread and
 * ends the run early.
 */
public abstract class SpeedTestTask implements Runnable {

	public abstract void cancel();
}
