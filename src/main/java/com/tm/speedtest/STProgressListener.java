package com.tm.speedtest;

/**
 * Receives the runner's progress messages: what is the message code, arg1 a percentage and arg2
 * a value such as a speed, depending on the code.
 */
public interface STProgressListener {

	void onProgress(int what, int arg1, int arg2);
}
