/*
 * Downloads the status page for the given host by calling ByteCipher.download with 3000, and posts
 * the body as a string in message 98 only when bytes come back.
 */
package com.tm.speedtest;

import android.os.Handler;

import com.lanberio.util.ByteCipher;

public class StatusFetchTask extends SpeedTestTask {
	private final Handler handler;
	private final String url;
	private boolean running;

	public StatusFetchTask(Handler handler, String url) {
		this.running = true;
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		String checkUrl = IadStatusChecker.buildStatusUrl(this.url);
		byte[] result = null;
		// The body clears the flag, so there is at most one download; a cancel before run starts
		// skips it entirely.
		while (this.running) {
			result = ByteCipher.download(checkUrl, 3000);
			this.running = false;
		}
		if ((result != null) && (result.length > 0)) {
			// Decoded with the platform default charset.
			String status = new String(result);
			this.handler.obtainMessage(98, status).sendToTarget();
		}
	}

	@Override
	public void cancel() {
		this.running = false;
	}
}
