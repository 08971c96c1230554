package com.tm.speedtest;

/**
 * One HTTP ping: delay from the sent request to the first response byte in ms, the body length
 * from Content-Length, and the body's start and end offsets in the received bytes.
 */
public class HttpPingSample {

	int delay;
	int errorCode;
	String errorMessage;
	int length;
	int startOffset;
	int endOffset;
	/**
	 * Remote address and the connect, first byte and body times in ms, e.g. "10.0.0.1#12#30#4".
	 */
	String connectionInfo;
}
