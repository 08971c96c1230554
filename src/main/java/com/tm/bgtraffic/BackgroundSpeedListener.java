/*
 * Callback that receives the peak receive or transmit speed found in background traffic samples.
 */
package com.tm.bgtraffic;

public interface BackgroundSpeedListener {

	/**
	 * Speed is eight times bytes per millisecond, which is kilobits per second.
	 */
	void onRxSpeed(long speed);

	void onTxSpeed(long speed);
}
