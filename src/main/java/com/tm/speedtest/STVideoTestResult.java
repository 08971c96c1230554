package com.tm.speedtest;

/**
 * Results of one video playback test. Times are in ms; the sample arrays are indexed by sample.
 */
public interface STVideoTestResult {

	String getErrorMessage();

	int getLoadTime();

	int getPlayTime();

	int getStallTime();

	int getPosition();

	int getDuration();

	int[] getBufferingSamples();

	int[] getPositionSamples();

	int[] getPlaybackTimeSamples();

	int[] getElapsedSamples();
}
