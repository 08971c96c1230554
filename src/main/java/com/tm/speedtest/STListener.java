/*
 * Adds start and finish callbacks to the ROSpeedTestListener contract.
 */
package com.tm.speedtest;

import com.tm.stlib.ROSpeedTestListener;

public interface STListener extends ROSpeedTestListener {

	void onStarted();

	void onFinished();

	
}
