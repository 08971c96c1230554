package com.tm.speedtest;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * One timed HTTP/1.1 GET over a plain socket, done step by step: connect, send the request, read
 * the status line, the headers and the body. Each step records its time.
 */
final class HttpSample {

	private static final int TIMEOUT_MS = 5000;

	private final URL url;
	private Socket socket;
	private InputStream input;
	ResponseHeaders responseHeaders = new ResponseHeaders();
	int statusCode;

	private long startTime;
	private long connectTime;
	private long requestTime;
	private long firstByteTime;
	private long endTime;
	private int receivedBytes;
	private int bodyStart;

	HttpSample(URL url) {
		this.url = url;
	}

	void connect() throws IOException {
		this.startTime = SystemClock.elapsedRealtime();
		boolean secure = "https".equalsIgnoreCase(this.url.getProtocol());
		int port = this.url.getPort() > 0 ? this.url.getPort() : (secure ? 443 : 80);
		this.socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		this.socket.connect(new InetSocketAddress(this.url.getHost(), port), TIMEOUT_MS);
		this.socket.setSoTimeout(TIMEOUT_MS);
		this.input = new BufferedInputStream(this.socket.getInputStream());
		this.connectTime = SystemClock.elapsedRealtime();
	}

	void sendRequest() throws IOException {
		String path = this.url.getFile().length() > 0 ? this.url.getFile() : "/";
		String host = this.url.getPort() > 0 ? this.url.getHost() + ":" + this.url.getPort() : this.url.getHost();
		String request = "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n";
		OutputStream output = this.socket.getOutputStream();
		output.write(request.getBytes("US-ASCII"));
		output.flush();
		this.requestTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Reads "HTTP/1.1 200 OK" and keeps the code.
	 */
	void readStatusLine() throws IOException {
		String line = readLine();
		String[] parts = line.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new IOException("Invalid status line: " + line);
		}
		this.statusCode = Integer.parseInt(parts[1]);
	}

	void readHeaders() throws IOException {
		String line = readLine();
		while (line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				this.responseHeaders.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1));
			}
			line = readLine();
		}
		this.bodyStart = this.receivedBytes;
	}

	/**
	 * Reads Content-Length bytes, or to the end of the stream when there is none.
	 */
	void readBody() throws IOException {
		int length = this.responseHeaders.getContentLength();
		byte[] buffer = new byte[4096];
		int bodyLength = 0;
		while (length < 0 || bodyLength < length) {
			int max = length < 0 ? buffer.length : Math.min(buffer.length, length - bodyLength);
			int read = this.input.read(buffer, 0, max);
			if (read < 0) {
				break;
			}
			bodyLength += read;
		}
		this.receivedBytes += bodyLength;
		this.responseHeaders.bodyLength = bodyLength;
		this.endTime = SystemClock.elapsedRealtime();
	}

	void close() {
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
		}
	}

	HttpPingSample toResult(int errorCode, String errorMessage) {
		HttpPingSample sample = new HttpPingSample();
		sample.errorCode = errorCode;
		sample.errorMessage = errorMessage;
		sample.delay = this.firstByteTime > 0 ? (int) (this.firstByteTime - this.requestTime) : 0;
		sample.length = Math.max(0, this.responseHeaders.getContentLength());
		sample.startOffset = this.bodyStart;
		sample.endOffset = this.receivedBytes;
		String address = this.socket != null && this.socket.getInetAddress() != null
				? this.socket.getInetAddress().getHostAddress() : this.url.getHost();
		sample.connectionInfo = address + "#" + (this.connectTime - this.startTime) + "#"
				+ sample.delay + "#" + (this.endTime > 0 ? this.endTime - this.firstByteTime : 0);
		return sample;
	}

	// Reads one CRLF-terminated line as ASCII and notes the arrival of the first byte.
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = this.input.read();
		if (this.firstByteTime == 0) {
			this.firstByteTime = SystemClock.elapsedRealtime();
		}
		while (b >= 0 && b != '\n') {
			this.receivedBytes++;
			if (b != '\r') {
				line.write(b);
			}
			b = this.input.read();
		}
		if (b < 0) {
			throw new IOException("Connection closed");
		}
		this.receivedBytes++;
		return line.toString("US-ASCII");
	}
}
