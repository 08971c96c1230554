package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes the test page's load events to the runner: 402 with the start time, 403 with the finish
 * time, then 400.
 */
public class SpeedTestWebClient extends WebViewClient {

	private final Handler handler;

	public SpeedTestWebClient(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		this.handler.obtainMessage(402, Long.valueOf(System.currentTimeMillis())).sendToTarget();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.handler.obtainMessage(403, Long.valueOf(System.currentTimeMillis())).sendToTarget();
		this.handler.sendEmptyMessage(400);
	}
}
