/*
 * Sends HTTP GET and POST requests on background threads and delivers the parsed JSON reply to an
 * Android Handler as a message. The three public send methods all go through executeAsync, which
 * picks a base URL from CoreConfig by method and url suffix, fetches bytes with getBytes or
 * postBytes, unescapes and parses them into a JSONObject, and posts either that object or a
 * Bundle. Failures are counted through CoreMediator and answered with the error code and an empty
 * JSONObject. getServerUrls builds a two-entry server list for a command code, and startTask runs
 * a FetchTask on its own thread.
 */
package com.lanberio.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class NetworkRequests {

	public static void sendRequest(String parameters, final String method,
			final String url, final Handler handler, final int errorMessage, int timeout) {
		// Success and error both arrive with what equal to errorMessage; an error is recognisable
		// only by its empty JSONObject.
		executeAsync(parameters, method, url, handler, errorMessage, null, errorMessage, timeout);
	}

	public static void sendRequestWithIndex(String parameters, final String method,
			final String url, final Handler handler, final int errorMessage, final int commentIndex) {
		// A non-null commentIndex makes the reply arrive as a Bundle; timeout -1 leaves the
		// connect timeout unset, since only positive values are applied.
		executeAsync(parameters, method, url, handler, errorMessage, commentIndex, errorMessage, -1);
	}
	public static void sendRequestFromArray(String parameters, final String method,
			final String url, final Handler handler, final SparseIntArray map ) {
		// The success code comes from key 200 and the error code from key 201; a missing key
		// yields -1 as the message code.
		executeAsync(parameters, method, url, handler, map.get(200, -1), null, map.get(201, -1), -1);
	}

	/**
	 * A null commentIndex sends the JSONObject as the message obj; otherwise the reply text and
	 * index travel in a Bundle.
	 */
	private static void executeAsync(final String parameters, final String method,
			final String url, final Handler handler, final int successMessage, final Integer commentIndex,
			final Integer errorMessage, final int timeout) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				byte[] response = null;
				try {
					JSONObject data = new JSONObject();
					CoreConfig config = CoreMediator.getConfig();
					String S1 = config.getFeedbackServiceUrl();
					String S2 = config.getIncidentServiceUrl();
					String FULL_URL = config.getQosFbkUrl() + S1 + url;
					// The first matching branch wins, so any POST uses the app feedback base
					// whatever the url. A GET with an unlisted url matches nothing, leaves
					// response null and sends the empty JSONObject as success. Example: GET "s2"
					// fetches getQosFbkUrl() + S1 + "s2" + parameters.
					if ("GET".equals(method) && "s2".equals(url)){
						response = getBytes(FULL_URL, parameters, timeout);
					} else if ("GET".equals(method) && ("i2".equals(url) || "c2".equals(url))) {
						response = getBytes(config.getIncidentUrl() + S2 + url, parameters, timeout);
					} else if ("POST".equals(method)){
						response = postBytes(config.getAppFbkUrl() + S1 + url, parameters, timeout);
					} else if ("GET".equals(method) && "sr2".equals(url)) {
						response = getBytes(config.getSpeedOthersUrl() + S1 + url, parameters, timeout);
					}

					if (response != null && response.length > 0) {
						// unwrap JSON objects that the server sends as escaped strings
						String responseData = new String(response).replace("\\\"", "\"")
								.replace("\"{", "{").replace("}\"", "}");
						// Example: {"a":"{\"b\":1}"} becomes {"a":{"b":1}} after the three
						// replacements; text that still fails to parse throws into the catch
						// below.
						data = new JSONObject(responseData);
					}

					if (commentIndex == null) {
						handler.obtainMessage(successMessage, data)
								.sendToTarget();
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("FB_INCIDENT_COMMENTS",
								data.toString());
						bundle.putInt("FB_INCIDENT_COMMENT_INDEX",
								commentIndex);

						Message msg = new Message();
						msg.what = successMessage;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Any failure lands here, including an IOException from a refused connection
					// or error status, and a JSON parse error.
					CoreMediator.countException(e);
					try {
						if (handler != null) {
							handler.obtainMessage(errorMessage, new JSONObject())
									.sendToTarget();
						}
					} catch (Exception e2) {
						CoreMediator.countException(e2);
					}
				}
			}
		});
		thread.start();

	}

	/**
	 * Writes parameters as a form-encoded body and returns the whole reply read through
	 * ByteCipher.readAll; an error status makes getInputStream throw IOException.
	 */
	public static byte[] postBytes(String url, String parameters, int timeout)
			throws IOException {
		URL URL = new URL(url);
		HttpURLConnection connection = null;
		if (URL.getProtocol().equals("https")) {
			connection = (HttpsURLConnection) URL.openConnection();
		} else {
			connection = (HttpURLConnection) URL.openConnection();
		}
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length",
				String.valueOf(parameters.length()));
		if (timeout > 0) {
			connection.setConnectTimeout(timeout);
		}
		// The connect timeout must be set before connect() to take effect.
		connection.connect();

		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			outputStream = connection.getOutputStream();

			// send request body
			outputStream.write(parameters.getBytes());
			outputStream.flush();
			outputStream.close();

			inputStream = connection.getInputStream();

			return ByteCipher.readAll(inputStream);
		} finally {
			connection.disconnect();
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public static byte[] getBytes(String url, String parameters, int timeout)
			throws IOException {
		// Parameters are appended verbatim, so the caller supplies any "?" and encoding, e.g.
		// ".../s2" + "?id=5".
		URL URL = new URL(url + parameters);
		HttpURLConnection connection = null;
		if (URL.getProtocol().equals("https")) {
			connection = (HttpsURLConnection) URL.openConnection();
		} else {
			connection = (HttpURLConnection) URL.openConnection();
		}
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		if (timeout > 0) {
			connection.setConnectTimeout(timeout);
		}
		connection.connect();
		InputStream inputStream = null;
		try {
			inputStream = connection.getInputStream();

			return ByteCipher.readAll(inputStream);
		} finally {
			connection.disconnect();
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * cmd 26200 and 1 use realtime bases, 2 uses the URL format with "/Tag/", and any other value
	 * uses the two main servers; every case returns two entries, identical in the first three.
	 */
	static String[] getServerUrls(int cmd) {
		String[] serverUrls = null;
		CoreConfig config = CoreMediator.getConfig();
		String storeService = config.getStoreServiceUrl();
		if (26200 == cmd){
            String rt = config.getRealtimeServerUrl();
			serverUrls = new String[] {rt + storeService, rt + storeService};
		} else if (1 == cmd) {
			String ic = config.getRealtimeIcUrl();
			serverUrls = new String[] {ic + storeService, ic + storeService};
		} else if (2 == cmd) {
			String handle = config.getUrlFormat();
			serverUrls = new String[] {handle + "/Tag/", handle + "/Tag/"};
		} else {
			String server01 = config.getServerUrl01() + storeService;
			String server02 = config.getServerUrl02() + storeService;
			// pick which server comes first at random
			if (System.currentTimeMillis() % 2 == 0) {
				serverUrls = new String[] {server02, server01};
			} else {
				serverUrls = new String[] {server01, server02};
			}
		}
		return serverUrls;
	}

	/**
	 * Only failures while creating or starting the thread are caught here; errors inside FetchTask
	 * run on the new thread.
	 */
	public static void startTask(ServerRequestConfig mlistener) {
		try {
			Thread t = new Thread(new FetchTask(mlistener));
			t.start();
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}
}
