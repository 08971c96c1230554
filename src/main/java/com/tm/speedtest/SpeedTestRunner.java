/*
 * Runs one network measurement session as a chain of phases: server configuration, optional video
 * pre-download, download, upload, ICMP ping, HTTP ping, web page download, video result and
 * feedback. dispatchPhase picks the next enabled phase, and each start method launches a task or
 * collector on a worker thread. Results come back as numbered messages to handleMessage, which
 * runs on the handler's looper thread. Each phase writes a brace-delimited block into resultBuffer
 * and, when the block closes, copies it into fullResultBuffer. Message 1 calls finishTest, which
 * saves the history entry, sends the collected report and clears the per-run state.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.android.DeviceServices;
import com.tm.autotest.AutoSpeedConfig;
import com.tm.settings.NetworkConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.feedback.TMFeedbackImmediate;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.prefs.PrefStore;
import com.tm.signal.SignalInfo;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.ReportSender;
import com.lanberio.util.SessionReportRequest;
import com.lanberio.util.SystemInfoWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the Handler built in the constructor delivers every task
 * message to handleMessage. It also implements the signal listener, so the latest signal sample
 * and its time can be written into each environment snapshot.
 */
public final class SpeedTestRunner implements Handler.Callback, ROSignalStrengthEvaluatedChangedListener {

	// Log tag constant
	private static final String LOG_TAG = "RO.SpeedoMeter";

	/* Configuration */
	final TestConfig testConfig;

	/* System interfaces */
	final Context context;
	/**
	 * Bound to the looper of the thread that built this object, so all handleMessage work and
	 * every state change it makes happen on that one thread.
	 */
	final Handler handler;
	/**
	 * Optional; only message 2000 is forwarded to it.
	 */
	Handler externalHandler;
	/**
	 * Application uid used to read per-uid traffic counters before and after the web download.
	 */
	int appUid;
	TestSession sessionState;

	/* Threading */
	private Thread workerThread;
	/**
	 * Task that runs on workerThread; cancel() calls its own cancel and then drops the reference.
	 */
	private SpeedTestTask currentTask;

	/* Test results */
	String testUid;

	/**
	 * Set from PingParser.averageOfResult after each ICMP ping result and returned by
	 * getIcmpPingTrimmedAvg.
	 */
	int icmpPingTrimmedAvg;
	ServerEndpoint serverEndpoint;
	long testStart;
	String host, hostIso;

	/**
	 * Set by messages 501 to 507 and by completeDownload/completeUpload from the collector. A
	 * nonzero value after download or upload posts message 1, which ends the run. computePingStats
	 * clears it again.
	 */
	int errorCode;
	String errorMessage;
	/**
	 * HTTP ping error kept after errorCode is cleared. finishTest counts the run as successful if
	 * this value or icmpErrorCode is zero.
	 */
	int httpPingErrorCode;
	int icmpErrorCode;

	/**
	 * Phase number written by each start method (2 download, 3 upload, 4 ICMP, 5 web, 6 HTTP
	 * ping), matching the numbers used by dispatchPhase.
	 */
	int testPhase;
	/**
	 * Set by cancel() and cleared at the end of finishTest. While it is set, error blocks record
	 * code 500 instead of the real code.
	 */
	boolean cancelled;

	/**
	 * Swapped and called only while holding the listener object's monitor, so that a replacement
	 * waits for any onProgress call already running.
	 */
	private STProgressListener progressListener;
	private com.tm.loctraffic.SingleFixLocationListener locationTracker;

	// Publicly accessible feedback results
	public int downlinkFeedback;
	public int uplinkFeedback;
	public int pingFeedback;
	public int videoLoadFeedback;
	public int videoStallFeedback;
	/**
	 * True after applyFeedback parsed a non-empty reply without an exception; values already
	 * applied stay in place when it turns false.
	 */
	public boolean feedbackValid;
	public JSONObject feedbackJson;
	/**
	 * The "res" integer of the last feedback reply.
	 */
	int resultCode;

	/**
	 * Replaced by the stream URL from message 706 and written into the Video block by finishVideo.
	 */
	public String videoUrl = "rtsp://v5.cache5.c.youtube.com/CiILENy73wIaGQkogdGxobqyeRMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp"; // Default
																																	// video
	VideoStream videoInfo = null;

	/* Phase-specific sample buffers */
	final SampleBuffer[] sampleBuffers; // Max 128 buffers
	/**
	 * Count of filled slots in sampleBuffers. The web download uses only slot 0.
	 */
	int bufferCount;
	/**
	 * Gate for message 403: recordSample runs only while this is 0, and it increments the value,
	 * so any later 403 is ignored.
	 */
	int sampleCount = 0;

	// Speed measurements
	int downloadVolume = -1;
	int uploadVolume = -1;

	// Throughput samples
	long uidRxBytes, uidTxBytes;
	long mobileRxBytes, mobileTxBytes;
	long totalRxBytes, totalTxBytes;
	/**
	 * Milliseconds from the first page sample to the page-finished timestamp, computed in
	 * recordSample.
	 */
	int stopTime = -1;
	int webDownloadSpeed = -1;

	// Client-side results
	int uploadClientResult = -1;
	int uploadClientAvg = -1;
	int uploadB50 = -1;
	int downloadClientResult = -1;
	int downloadClientAvg = -1;
	int downloadB50 = -1;
	int pingAvg = -1;
	int icmpPingMin = -1;
	int icmpPingMax = -1;
	int icmpPingJitter = -1;
	/**
	 * Value of the "time … ms" field in the ICMP ping summary line, read by parsePingOutput.
	 */
	double pingTimeMs = 0.0;
	// ICMP ping result fields
	int packetsSent = 0;
	int packetsReceived = 0;
	int packetLoss = 0;
	String[] pingLines;
	int httpPingAvg = -1;
	int httpPingMin = -1;
	int httpPingMax = -1;
	int httpPingStdDev = -1;
	int pingJitter;

	// Network info
	int networkMode = -1;
	int cellLocationCode = -1;

	// Result recording
	private SpeedTestHistoryEntry resultRecord;
	/**
	 * Block of the current phase. Each start method clears it, and the matching completion step
	 * closes it with "}" and appends it to fullResultBuffer.
	 */
	private final StringBuilder resultBuffer = new StringBuilder(8192);
	/**
	 * The whole report: the config header plus every closed phase block. finishTest sends it and
	 * then empties it.
	 */
	private final StringBuilder fullResultBuffer = new StringBuilder();
	/**
	 * Copy of the HTTP ping error message, taken before errorMessage is cleared.
	 */
	String lastNetworkInfo = "";

	/**
	 * Collectors are created on first use and reused by later runs of the same runner. cancel()
	 * tells them to stop.
	 */
	private SpeedCollector downloadChecker;
	private SpeedCollector uploadChecker;
	/**
	 * Passed to ProgressAnimationTask when the download test starts.
	 */
	private int uploadThreshold = 100000;

	// Video test results
	String envPreInfo, envPostInfo;

	STVideoTestResult videoResult;

	// WiFi info
	WifiInfo wifiInfo = null;

	// Signal information
	SignalInfo signalSample;
	long signalTime;

	// Web download measurements
	long startTime;
	private QueryResult queryResult;

	/**
	 * Page URL built by startWebDownload, even when the step is skipped, and exposed through
	 * getTestPageUrl.
	 */
	private String testPageUrl;

	/**
	 * new Handler(this) uses the calling thread's Looper, so the runner must be built on a thread
	 * that has one, such as the main thread.
	 */
	private SpeedTestRunner(Context context, TestConfig config) {
		this.context = context;
		this.testConfig = config;
		this.handler = new Handler(this);
		this.sampleBuffers = new SampleBuffer[128];
		this.appUid = this.context.getApplicationInfo().uid;
		this.sessionState = new TestSession();
	}

	/**
	 * Same setup as the other constructor, plus the handler that receives forwarded 2000 messages.
	 */
	private SpeedTestRunner(Context context, TestConfig config, Handler externalHandler) {
		this.context = context;
		this.testConfig = config;
		this.handler = new Handler(this);
		this.sampleBuffers = new SampleBuffer[128];
		this.appUid = this.context.getApplicationInfo().uid;
		this.sessionState = new TestSession();
		this.externalHandler = externalHandler;
	}

	/**
	 * Arrives only after registerSignalListener. Exceptions are counted, not rethrown, so a bad
	 * sample leaves the earlier values in place.
	 */
	@Override
	public void onSignalStrengthEvaluatedChanged(SignalInfo signalInfo) {
		try {
			this.signalSample = signalInfo;
			this.signalTime = System.currentTimeMillis();
			if (this.context != null) {
				this.cellLocationCode = signalInfo.getCellLocationCode();
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}

	/**
	 * Create a new test instance.
	 */
	public static SpeedTestRunner create(Context context, TestConfig config) {
		return new SpeedTestRunner(context, config);
	}

	/**
	 * Factory for a runner that forwards message 2000 to externalHandler; both constructors are
	 * private.
	 */
	public static SpeedTestRunner createWithHandler(Context context, TestConfig config, Handler externalHandler) {
		return new SpeedTestRunner(context, config, externalHandler);
	}

	/**
	 * Get the server host address.
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Get the test UID.
	 */
	public String getTestUid() {
		return this.testUid;
	}

	/**
	 * Get the host ISO country code.
	 */
	public String getHostIso() {
		return this.hostIso;
	}

	// Creates the test identifier: android_[device id]_[timestamp]_[mobile count]_[wifi count]_[1 on wifi, else 0]
	private void buildTestUid() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		String timestamp = dateFormat.format(new Date(this.startTime));
		long deviceId = 0;

		if (CoreMediator.getConfig().isDeviceIdAllowed()) {
			try {
				TelephonyManager telephony = CoreMediator.getTelephonyManager();
				String imei = telephony.getDeviceId();
				if (imei != null && imei.length() > 14) {
					imei = imei.substring(0, 14);
				}
				deviceId = Long.parseLong(imei);
			} catch (Exception e) {
			}
		} else if (PrefStore.getRandomId2Long() != null) {
			deviceId = PrefStore.getRandomId2Long() % 100000000000000L;
		}

		// Flag 0 means a mobile network is active, 1 means anything else. The current network
		// counts as one test of its kind.
		int networkFlag = NetworkTools.isMobileNetworkActive() ? 0 : 1;
		int mobileCount;
		int wifiCount;
		if (networkFlag == 1) {
			mobileCount = 0;
			wifiCount = 1;
		} else {
			mobileCount = 1;
			wifiCount = 0;
		}
		// Earlier counts carry over only when the stored timestamp falls on the same day as
		// startTime. Otherwise counting restarts at this test.
		if (DateUtil.startOfDay(PrefStore.getSpeedtestTs()) == DateUtil.startOfDay(this.startTime)) {
			wifiCount += PrefStore.getSpeedtestNumWifi();
			mobileCount += PrefStore.getSpeedtestNumMobile();
		}

		this.testUid = String.format(Locale.US, "android_%014d_%s_%04d_%04d_%d", deviceId, timestamp, mobileCount,
				wifiCount, networkFlag);
		// Stored so that the next test on the same day continues the counts; appendConfig reads
		// these values back into the report header.
		PrefStore.setSpeedtestNumWifi(wifiCount);
		PrefStore.setSpeedtestNumMobile(mobileCount);
		PrefStore.setSpeedtestTs(this.startTime);
	}

	/**
	 * Register a progress listener for test updates.
	 */
	public void setProgressListener(STProgressListener listener) {
		if (this.progressListener == null) {
			this.progressListener = listener;
		} else {
			synchronized (this.progressListener) {
				this.progressListener = listener;
			}
		}
	}

	/**
	 * Unregister the progress listener.
	 */
	public void clearProgressListener() {
		if (this.progressListener != null) {
			synchronized (this.progressListener) {
				this.progressListener = null;
			}
		}
	}

	/**
	 * Get the test start timestamp.
	 */
	public long getTestStart() {
		return this.testStart;
	}

	/**
	 * Dispatch to the next test phase based on current status.
	 */
	public void dispatchPhase(int currentPhase) {
		switch (currentPhase) {
			case 0:
				this.loadServerConfig();
				break;

			case 1:
				if (this.testConfig.isVideoEnabled()) {
					this.startVideo();
				} else {
					this.dispatchPhase(2);
				}
				break;

			case 2:
				if (this.testConfig.isDownloadEnabled()) {
					this.startDownload();
				} else {
					this.dispatchPhase(3);
				}
				break;

			case 3:
				if (this.testConfig.isUploadEnabled()) {
					this.startUpload();
				} else {
					this.dispatchPhase(4);
				}
				break;

			case 4:
				if (this.testConfig.isIcmpPingEnabled()) {
					this.startPing();
				} else {
					this.dispatchPhase(6);
				}
				break;

			case 5:
				if (this.testConfig.isWebDownloadEnabled()) {
					this.startWebDownload();
				} else {
					this.dispatchPhase(8);
				}
				break;

			case 6:
				if (this.testConfig.isHttpPingEnabled()) {
					this.startHttpPing();
				} else {
					this.dispatchPhase(5);
				}
				break;

			case 8:
				if (this.testConfig.isVideoEnabled()) {
					this.finishVideo();
				} else {
					this.dispatchPhase(10);
				}
				break;

			case 9:
				if (!this.testConfig.isAutoStart()) {
					this.beginTest();
				}
				break;

			case 10:
				// A disabled feedback step ends the chain without any further call.
				if (this.testConfig.isFeedbackEnabled()) {
					this.sendFeedback();
				}
				break;

			default:
				// Unknown phase, ignore
				break;
		}
	}

	/**
	 * Cancel the running test.
	 */
	public void cancel() {
		Logger.warning(LOG_TAG, "Test sequence is being cancelled.");
		this.cancelled = true;

		if (this.workerThread != null && this.workerThread.isAlive()) {
			this.workerThread.interrupt();
			if (this.currentTask != null) {
				this.currentTask.cancel();
				this.currentTask = null;
			}
			this.workerThread = null;
		}

		if (this.downloadChecker != null) {
			this.downloadChecker.signalStop();
		}
		if (this.uploadChecker != null) {
			this.uploadChecker.signalStop();
		}
	}

	/**
	 * Initialize state for a new test sequence.
	 */
	private void resetState() {
		// Remove any pending callbacks from previous runs
		this.handler.removeCallbacksAndMessages(null);
		// Reset state
		this.testPhase = 0;
		this.bufferCount = 0;
		this.errorCode = 0;
		this.downloadClientResult = 0;
		this.uploadClientResult = 0;
		this.pingAvg = 0;
		this.icmpPingMin = 0;
		this.icmpPingMax = 0;
		this.httpPingAvg = 0;
		this.httpPingMin = 0;
		this.httpPingMax = 0;
		this.stopTime = 0;
		this.networkMode = 0;
		this.downloadB50 = -1;
		this.downloadClientAvg = -1;
		this.uploadB50 = -1;
		this.uploadClientAvg = -1;
		this.envPreInfo = null;
		this.envPostInfo = null;
		this.resetRecord();
		this.sessionState = new TestSession();
		this.bufferCount = 0;
		this.errorCode = 0;
		this.feedbackJson = new JSONObject();
		Arrays.fill(this.sampleBuffers, null);
		this.fullResultBuffer.setLength(0);
	}

	/**
	 * Append config information to result buffer.
	 */
	private void appendConfig() {
		this.fullResultBuffer.append("SpeedTestConfig{stType{").append(this.testConfig.getTestType()).append("}");
		this.fullResultBuffer.append("stCounter{").append(PrefStore.getSpeedtestNumMobile()).append("#")
				.append(PrefStore.getSpeedtestNumWifi()).append("}");
		this.fullResultBuffer.append("uid{").append(this.testUid).append("}");
		this.fullResultBuffer.append("host{").append(this.host).append("}");
		this.fullResultBuffer.append("hostIso{").append(this.hostIso).append("}");
		this.fullResultBuffer.append("cfg{").append(this.testConfig.getConfigId()).append("#")
				.append(this.testConfig.isDownloadEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isUploadEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isIcmpPingEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isHttpPingEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isWebDownloadEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isVideoEnabled() ? 1 : 0).append("#")
				.append(this.testConfig.isFeedbackEnabled() ? 1 : 0).append("}").append("}");
	}

	// Entry point: starts server config fetch
	void loadServerConfig() {
		// The configuration result comes back to handleMessage as a message from the task's
		// thread.
		this.currentTask = new ServerConfigTask(this.handler);
		this.workerThread = new Thread(this.currentTask);
		this.workerThread.start();
	}

	/**
	 * The uid is built before resetState, which leaves testUid alone. appendConfig must follow
	 * resetState, or the header would be wiped along with the old report.
	 */
	void startDownloadTest() {
		this.startTime = System.currentTimeMillis();
		this.buildTestUid();
		// Only automatic tests request a GPS fix. getLocation prefers that fix when one exists.
		if (this.testConfig.getTestType().equals("automatic")) {
			// Automatic tests also track the location
			if (this.locationTracker == null) {
				this.locationTracker = new com.tm.loctraffic.SingleFixLocationListener(this.context);
			}
			this.locationTracker.requestUpdates(LocationManager.GPS_PROVIDER);
			CellLocation.requestLocationUpdate();
		}

		// Network location updates start for every run and are stopped in finishTest.
		CoreMediator.getInstance().startLocationUpdates("network");
		this.resetState();
		this.appendConfig();
		this.currentTask = new ProgressAnimationTask(this.handler, this.uploadThreshold);
		this.workerThread = new Thread(this.currentTask);
		this.workerThread.start();
	}

	/**
	 * Opens the SpeedTestDL block, which completeDownload closes on message 803. The file and the
	 * byte limit depend on whether wifi is active at this moment.
	 */
	private void startDownload() {
		this.cancelled = false;

		this.testPhase = 2;
		this.downloadClientResult = 0;
		this.uploadClientResult = 0;
		this.pingAvg = 0;
		this.icmpPingMin = 0;
		this.icmpPingMax = 0;
		this.httpPingAvg = 0;
		this.httpPingMin = 0;
		this.httpPingMax = 0;
		this.stopTime = 0;
		this.networkMode = 0;
		this.downloadB50 = -1;
		this.downloadClientAvg = -1;
		this.uploadB50 = -1;
		this.uploadClientAvg = -1;

		String downloadUrl = this.getDownloadFilePath();

		this.bufferCount = 0;
		this.errorCode = 0;
		this.feedbackJson = new JSONObject();
		Arrays.fill(this.sampleBuffers, null);
		this.resultBuffer.setLength(0);
		this.resultBuffer.append("SpeedTestDL{v{3}");
		this.appendTestHeader();
		this.testStart = System.currentTimeMillis();

		if (this.downloadChecker == null) {
			this.downloadChecker = new SpeedCollector(this.handler, true);
		}

		// The envInit and envPre snapshots go into the open block before the transfer starts.
		this.captureEnvironment("envInit");
		this.captureEnvironment("envPre");
		this.downloadChecker.startDownload(downloadUrl, this.getDownloadLimitBytes());
	}

	private void resetRecord() {
		this.resultRecord = new SpeedTestHistoryEntry();
	}

	/**
	 * Returns true only for a non-blank host. With no server, host and hostIso become "".
	 */
	private boolean resolveHost() {
		this.serverEndpoint = CoreMediator.getInstance().chooseServer();
		if (this.serverEndpoint != null) {
			this.host = this.serverEndpoint.buildUrl();
			this.hostIso = this.serverEndpoint.getLabel();

		} else {
			this.host = "";
			this.hostIso = "";
		}
		return this.host != null && this.host.trim().length() > 0;
	}

	private void beginTest() {
		if (this.resolveHost()) {
			this.startDownloadTest();
		} else {
			// Without a host the run ends at once: 1002 reaches the listener through the default
			// branch, then message 1 finishes the run and tells the listener.
			this.handler.sendEmptyMessage(1002);
			this.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Opens the SpeedTestUL block, which completeUpload closes on message 903; the upload goes to
	 * host.
	 */
	private void startUpload() {
		this.testPhase = 3;
		this.uploadClientResult = 0;
		this.bufferCount = 0;
		Arrays.fill(this.sampleBuffers, null);
		this.resultBuffer.setLength(0);
		this.resultBuffer.append("SpeedTestUL{v{3}");
		this.testStart = System.currentTimeMillis();

		if (this.uploadChecker == null) {
			this.uploadChecker = new SpeedCollector(this.handler, false);
		}

		this.captureEnvironment("envInit");
		this.captureEnvironment("envPre");
		this.uploadChecker.startUpload(this.host, this.getUploadLimitBytes());
	}

	/**
	 * Opens the PingICMP block, which appendResponse closes when the 304 result for this host
	 * arrives.
	 */
	void startPing() {
		this.resultBuffer.setLength(0);

		this.testPhase = 4;
		this.pingAvg = 0;
		this.icmpPingMin = 0;
		this.icmpPingMax = 0;
		this.icmpPingTrimmedAvg = 0;
		this.bufferCount = 0;
		Arrays.fill(this.sampleBuffers, null);
		this.currentTask = new PingTask(this.handler, this.testConfig.getPingHost());
		this.workerThread = new Thread(this.currentTask);
		this.testStart = System.currentTimeMillis();
		this.resultBuffer.setLength(0);
		this.resultBuffer.append("PingICMP{v{3}");
		this.resultBuffer.append("url{");
		this.resultBuffer.append(this.testConfig.getPingHost());
		this.resultBuffer.append("}");
		this.resultBuffer.append("cmd{");
		this.resultBuffer.append("ping");
		this.resultBuffer.append(" ");
		// The cmd entry is report text only; PingTask receives just the host.
		this.resultBuffer.append("-c 5");
		this.resultBuffer.append(" ");
		this.resultBuffer.append(this.testConfig.getPingHost());
		this.resultBuffer.append("}");
		this.resultBuffer.append("dt{");
		this.resultBuffer.append(DateUtil.formatTimestamp(this.testStart));
		this.resultBuffer.append("}");

		this.captureEnvironment("envPre");
		this.workerThread.start();
	}

	/**
	 * On wifi a pre-download task runs against host. Otherwise message 320 is posted directly;
	 * handleMessage has no case for 320, so it reaches the listener through the default branch
	 * with progress 0.
	 */
	void startVideo() {
		this.resetRecord();

		if (this.isWifiActive()) {
			this.currentTask = new PreDownloadTask(this.handler, this.host);
			this.workerThread = new Thread(this.currentTask);
			this.workerThread.start();
		} else {
			Message videoTestMessage = this.handler.obtainMessage(320, null);
			videoTestMessage.sendToTarget();
		}
	}

	/**
	 * The result also arrives as 304. Its host differs from the configured ping host, so
	 * handleMessage takes the other branch and then tries the router queries.
	 */
	void startGatewayPing() {
		String gatewayAddress = NetworkTools.getGatewayAddress(this.context);

		this.currentTask = new PingTask(this.handler, gatewayAddress);
		this.workerThread = new Thread(this.currentTask);
		this.testStart = System.currentTimeMillis();
		this.resultBuffer.setLength(0);
		this.resultBuffer.append("PingGW{v{3}");
		this.resultBuffer.append("url{");
		this.resultBuffer.append(gatewayAddress);
		this.resultBuffer.append("}");
		this.resultBuffer.append("cmd{");
		this.resultBuffer.append("ping");
		this.resultBuffer.append(" ");
		this.resultBuffer.append("-c 5");
		this.resultBuffer.append(" ");
		this.resultBuffer.append(gatewayAddress);
		this.resultBuffer.append("}");
		this.resultBuffer.append("dt{");
		this.resultBuffer.append(DateUtil.formatTimestamp(this.testStart));
		this.resultBuffer.append("}");
		this.captureEnvironment("envPre");
		this.workerThread.start();
	}

	/**
	 * Returns true only when a fetch task was started. The 304 handler then returns at once and
	 * waits for message 99.
	 */
	boolean tryStartWifiUpnp() {
		boolean started = false;
		this.wifiInfo = NetworkTools.getWifiInfo();
		if (this.wifiInfo != null) {
			// The BSSID is what UpnpRequest and SocketFetchTask receive here.
			String ssid = this.wifiInfo.getBSSID();
			if (UpnpRequest.isKnownVendorMac(ssid)) {
				String gatewayIp = NetworkTools.getGatewayAddress(this.context);
				this.currentTask = new SocketFetchTask(this.handler, ssid, gatewayIp);
				this.workerThread = new Thread(this.currentTask);
				this.workerThread.start();
				started = true;
			}
		}
		return started;
	}

	private void handleUpnpResponse(String response) {
		if (this.fullResultBuffer != null && response != null && response.length() > 0) {
			// The response becomes one line without braces, so it cannot break the brace-delimited
			// report.
			String encodedResponse = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
			this.fullResultBuffer.append("UPnP{").append(encodedResponse).append("}");
		}

		this.queryResult = new UpnpQueryResult(this.wifiInfo);
		this.queryResult.parseResponse(response);

		if (this.resultRecord != null) {
			this.resultRecord.setQueryResult(this.queryResult);
		}
	}

	/**
	 * Tried only when the UPnP attempt did not start. The reply arrives as message 98.
	 */
	boolean tryStartIad() {
		boolean started = false;

		this.wifiInfo = NetworkTools.getWifiInfo();

		if (this.wifiInfo != null && IadStatusChecker.isMatchingMac(this.wifiInfo.getBSSID())) {
			String gatewayAddress = NetworkTools.getGatewayAddress(this.context);
			this.currentTask = new StatusFetchTask(this.handler, gatewayAddress);
			this.workerThread = new Thread(this.currentTask);
			this.workerThread.start();
			started = true;
		}

		return started;
	}

	private void handleIadResponse(String response) {
		if (this.fullResultBuffer != null && response != null && response.length() > 0) {
			String encodedResponse = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
			this.fullResultBuffer.append("IADHttp{").append(encodedResponse).append("}");
		}

		this.queryResult = new HttpQueryResult(this.wifiInfo);
		this.queryResult.parseResponse(response);

		if (this.resultRecord != null) {
			this.resultRecord.setQueryResult(this.queryResult);
		}
	}

	/**
	 * Five URL samples are taken and delivered together as message 313. computePingStats closes
	 * the PingHTTP block.
	 */
	void startHttpPing() {
		this.testPhase = 6;

		this.httpPingAvg = 0;
		this.httpPingMin = 0;
		this.httpPingMax = 0;
		this.pingJitter = 0;
		this.httpPingErrorCode = 0;
		this.icmpErrorCode = 0;
		this.bufferCount = 0;

		Arrays.fill(this.sampleBuffers, null);

		String httpPingUrl = this.testConfig.getHttpPingUrl();

		this.currentTask = new UrlSampleTask(this.handler, httpPingUrl, 5);
		this.workerThread = new Thread(this.currentTask);
		this.testStart = System.currentTimeMillis();
		this.resultBuffer.setLength(0);
		this.resultBuffer.append("PingHTTP{v{3}");
		this.resultBuffer.append("url{");
		this.resultBuffer.append(httpPingUrl);
		this.resultBuffer.append("}");
		this.resultBuffer.append("dt{");
		this.resultBuffer.append(DateUtil.formatTimestamp(this.testStart));
		this.resultBuffer.append("}");
		this.captureEnvironment("envPre");
		this.workerThread.start();
	}

	/**
	 * Capture pre-test environment snapshot.
	 */
	public void captureEnvPre() {
		this.envPreInfo = this.buildEnvironmentInfo("envPre");
	}

	/**
	 * Capture post-test environment snapshot.
	 */
	public void captureEnvPost() {
		this.envPostInfo = this.buildEnvironmentInfo("envPost");
	}

	// Writes int array to result buffer, stops at the first zero from the given index on
	private static void appendIntArray(StringBuilder sb, String key, int[] values, int limit) {
		sb.append(key + "{");
		for (int i = 0; i < values.length; ++i) {
			int value = values[i];
			if (value == 0 && i >= limit) {
				sb.append(value);
				break;
			}
			sb.append(value + "|");
		}
		sb.append("}");
	}

	/**
	 * Builds and closes the whole Video block in one call and appends it to fullResultBuffer.
	 */
	void finishVideo() {
		// Append video test results
		this.testStart = System.currentTimeMillis();

		this.resultBuffer.setLength(0);
		this.resultBuffer.append("Video{v{4}");

		// Get test var
		String url = "";
		String testQuality = "";
		String testFallback = "";
		String testType = "";

		if (this.videoUrl != null) {
			url = this.videoUrl;
		}
		if (this.videoInfo != null) {
			if (this.videoInfo.quality != null) {
				testQuality = this.videoInfo.quality;
			}
			if (this.videoInfo.fallbackHost != null) {
				testFallback = this.videoInfo.fallbackHost;
			}
			if (this.videoInfo.format != null) {
				testType = this.videoInfo.format;
			}
		}

		this.resultBuffer.append("dt{" + DateUtil.formatTimestamp(this.testStart) + "}");
		this.resultBuffer.append("url{" + url + "}");
		this.resultBuffer.append("qal{" + testQuality + "}");
		this.resultBuffer.append("fb{" + testFallback + "}");
		this.resultBuffer.append("ty{" + testType + "}");

		// Video test mode 1 adds the configured resolution to the block.
		boolean IsYoutubeTest = PrefStore.getVideoTestMode() == 1L;
		if (IsYoutubeTest) {
			this.resultBuffer.append("res{" + this.testConfig.getVideoResolution() + "}");
		}

		if (this.videoResult != null) {
			this.resultBuffer.append("LE{" + this.videoResult.getDuration() + "}");
			this.resultBuffer.append("LT{" + this.videoResult.getLoadTime() + "}");
			this.resultBuffer.append("PT{" + this.videoResult.getPlayTime() + "}");
			this.resultBuffer.append("POT{" + this.videoResult.getPosition() + "}");
			this.resultBuffer.append("ST{" + this.videoResult.getStallTime() + "}");

			String error = this.videoResult.getErrorMessage();
			if (error != null) {
				this.resultBuffer.append("er{" + error + "}");
			}

			int[] bufferVector = this.videoResult.getBufferingSamples();
			int[] positionVector = this.videoResult.getPositionSamples();
			int[] present_positionVector = this.videoResult.getPlaybackTimeSamples();
			int[] timeVector = this.videoResult.getElapsedSamples();

			// The buffering vector ends at its first value of 100. Its end index iVec becomes the
			// limit for the other three vectors, so each is written at least up to the same index.
			// If no 100 is found, iVec equals the array length.
			if (bufferVector != null && positionVector != null && present_positionVector != null && timeVector != null) {
				this.resultBuffer.append("BUF_VEC{");
				int iVec;
				for (iVec = 0; iVec < bufferVector.length; ++iVec) {
					int i = bufferVector[iVec];
					if (i == 100) {
						this.resultBuffer.append(i);
						break;
					}
					this.resultBuffer.append(i + "|");
				}
				this.resultBuffer.append("}");
				appendIntArray(this.resultBuffer, "POT_VEC", positionVector, iVec);
				appendIntArray(this.resultBuffer, "PT_VEC", present_positionVector, iVec);
				appendIntArray(this.resultBuffer, "T_VEC", timeVector, iVec);
			}
		}

		// write http response to result
		if (this.videoInfo != null && this.videoInfo.httpResponse != null) {
			this.resultBuffer.append("HTTP_RES{");
			this.resultBuffer.append(this.videoInfo.httpResponse);
			this.resultBuffer.append("}");
		}

		if (this.envPreInfo != null) {
			this.resultBuffer.append(this.envPreInfo);
		}

		if (this.envPostInfo != null) {
			this.resultBuffer.append(this.envPostInfo);
		}

		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer);

	}

	/**
	 * Opens the WebDownload block only when a history entry exists. Message 402 delivers page
	 * sample times, and 403 (recordSample) closes the block.
	 */
	void startWebDownload() {
		this.testPhase = 5;
		this.bufferCount = 0;
		this.sampleCount = 0;
		Arrays.fill(this.sampleBuffers, null);
		this.testStart = System.currentTimeMillis();
		this.resultBuffer.setLength(0);

		if (this.resultRecord != null) {

			this.resultBuffer.append("WebDownload{v{1}");
			this.resultBuffer.append("dt{");
			this.resultBuffer.append(DateUtil.formatTimestamp(this.testStart));
			this.resultBuffer.append("}");

			this.captureEnvironment("envPre");
			// Set for a skipped test too, so the caller still has a page whose load ends the step.
			this.testPageUrl = this.buildTestPageUrl();

			this.resultBuffer.append("skipped{");
			boolean skipCriteria = !this.shouldRunWebDownload();
			this.resultBuffer.append(skipCriteria);
			this.resultBuffer.append("}");

			if (skipCriteria) {

				this.resultBuffer.append("}");
				this.fullResultBuffer.append(this.resultBuffer.toString());
				// The block is closed, so the page's finish message (403) must not close it again.
				this.sampleCount = 1;

			} else {
				// Start readings of the traffic counters; recordSample subtracts them from the end
				// readings.
				long currentTime = System.currentTimeMillis();

				this.uidRxBytes = com.tm.monitoring.UidTrafficStats.getRxBytes(this.appUid, currentTime);
				this.uidTxBytes = com.tm.monitoring.UidTrafficStats.getTxBytes(this.appUid, currentTime);
				this.mobileRxBytes = TrafficStats.getMobileRxBytes();
				this.mobileTxBytes = TrafficStats.getMobileTxBytes();
				this.totalRxBytes = TrafficStats.getTotalRxBytes();
				this.totalTxBytes = TrafficStats.getTotalTxBytes();

				this.resultRecord.setServerUrl(this.testPageUrl);
			}
		}

	}

	/**
	 * A fix from the single-fix tracker overrides the other sources. Otherwise the session flag
	 * chooses between the best known location and the wifi-based one.
	 */
	public Location getLocation() {
		Location location;
		if (!this.sessionState.hasTrackedLocation) {
			location = CoreMediator.getBestLocation();
		} else {
			location = CoreMediator.getWifiLocation();
		}

		if (this.locationTracker != null) {
			Location trackerLocation = CoreMediator.getTrackerLocation(this.locationTracker);
			if (trackerLocation != null) {
				location = trackerLocation;
			}
		}

		return location;
	}

	/**
	 * Nothing is sent without a history entry. The run counts as successful when it was not
	 * cancelled, errorCode is 0 and at least one ping kind succeeded. Example: ICMP failed but
	 * HTTP ping passed, so it still succeeds. A cancelled run sends the bare report, and any other
	 * failure sends it with failed=true. Report type is 2 for manual and 3 for automatic tests.
	 */
	void finishTest() {
		CoreMediator.getInstance().stopLocationUpdates();
		this.sessionState.finish();
		if (this.locationTracker != null) {
			this.locationTracker.stopUpdates();
		}

		if (this.resultRecord != null) {
			Location location = this.getLocation();
			if (location != null) {
				this.resultRecord.setLatitude(location.getLatitude());
				this.resultRecord.setLongitude(location.getLongitude());
			}
			SessionReportRequest request = SessionReportRequest.create();
			request.reportType = 2;
			if (this.testConfig.getTestType().equals("automatic")) {
				request.reportType = 3;
			}

			if (!this.cancelled && this.errorCode == 0 && (this.icmpErrorCode == 0 || this.httpPingErrorCode == 0)) {
				// Test finished without errors

				if (this.testConfig.isSaveResultEnabled()) {
					// The history keys entries by time and shows the ICMP minimum, or the HTTP one
					// when ICMP gave none.
					this.resultRecord.setTime(this.startTime);
					this.resultRecord.setPingMin(this.icmpPingMin > 0 ? this.icmpPingMin : this.httpPingMin);
					SpeedTestStore.save(this.resultRecord);
				}

				if (this.testConfig instanceof AutoSpeedConfig) {
					Monitor monitorCore = CoreMediator.getMonitor();
					if (monitorCore != null) {
						monitorCore.getAutoTestManager().appendTo(this.fullResultBuffer);
					}
				}
				CoreMediator.getInstance().flushTrace();

				StringBuilder report = new StringBuilder(50000);
				Monitor monitorCore = CoreMediator.getMonitor();
				if (monitorCore != null) {
					monitorCore.appendReport(report);
				} else {
					CoreMediator.appendReport(report, this.sessionState.snapshot);
				}
				report.append(this.fullResultBuffer);
				request.content = report.toString();
				ReportSender.send(request);
			} else {
				if (this.cancelled) {
					request.content = this.fullResultBuffer.toString();
					ReportSender.send(request);
				} else {
					request.content = this.fullResultBuffer.toString();
					request.failed = true;
					ReportSender.send(request);
				}
			}

		}
		// The clearing runs on every path. Removing queued message 1 drops duplicates, since
		// several checks can each post 1 in one run.
		this.resultBuffer.setLength(0);
		this.fullResultBuffer.setLength(0);
		this.cancelled = false;
		this.errorCode = 0;
		this.bufferCount = 0;
		Arrays.fill(this.sampleBuffers, null);
		Logger.warning(LOG_TAG, "Test sequence has been finished.");
		this.handler.removeMessages(1);
	}

	/**
	 * Latitude and longitude stay 0 when no location is known. Without a history entry, message
	 * 601 with an empty object is posted, and applyFeedback then marks the feedback invalid.
	 */
	void sendFeedback() {
		Location location = this.getLocation();
		double ct = 0;
		double cmx = 0;

		if (this.resultRecord != null) {

			if (location != null) {
				ct = location.getLatitude();
				cmx = location.getLongitude();
			}

			TMFeedbackImmediate tm = new TMFeedbackImmediate(this.handler);
			tm.requestFeedback(ct, cmx, 5000);
		} else {
			Message m = this.handler.obtainMessage(601, new JSONObject());
			m.sendToTarget();
		}
	}

	/**
	 * The key "w" is read when networkMode is 0 and "m" otherwise. completeDownload sets
	 * networkMode to 1 only for mobile. Example: fbk [{"t":"d","w":12.7}] on wifi gives
	 * downlinkFeedback = adjustDownlinkFeedback(12). Any exception, such as a missing key or a
	 * null record, marks the feedback invalid and keeps the values set before it. Message 602 is
	 * posted on every path.
	 */
	void applyFeedback(JSONObject json) {
		this.feedbackValid = true;
		this.feedbackJson = json;

		String network = this.networkMode == 0 ? "w" : "m";
		if (this.feedbackJson != null && this.feedbackJson.length() > 0) {
			try {
				this.resultCode = this.feedbackJson.getInt("res");

				JSONArray fb = this.feedbackJson.getJSONArray("fbk");
				for (int i = 0; i < fb.length(); ++i) {
					JSONObject obj = fb.getJSONObject(i);
					String oT = obj.getString("t");
					if ("d".equals(oT)) {

						this.downlinkFeedback = (int) obj.getDouble(network);
						this.downlinkFeedback = NetworkConfig.getInstance().adjustDownlinkFeedback(this.downlinkFeedback);
						this.resultRecord.setFeedbackDownlink(this.downlinkFeedback);

					} else if ("u".equals(oT)) {

						this.uplinkFeedback = (int) obj.getDouble(network);
						this.uplinkFeedback = NetworkConfig.getInstance().adjustUplinkFeedback(this.uplinkFeedback);
						this.resultRecord.setFeedbackUplink(this.uplinkFeedback);

					} else if ("p".equals(oT)) {

						this.pingFeedback = (int) obj.getDouble(network);
						this.pingFeedback = NetworkConfig.getInstance().adjustPingFeedback(this.pingFeedback);
						this.resultRecord.setFeedbackPing(this.pingFeedback);

					} else if ("vl".equals(oT)) {

						this.videoLoadFeedback = (int) obj.getDouble(network);
						this.videoLoadFeedback =
								NetworkConfig.getInstance().adjustVideoLoadFeedback(this.videoLoadFeedback);

					} else if ("vs".equals(oT)) {

						this.videoStallFeedback = (int) obj.getDouble(network);
						this.videoStallFeedback = NetworkConfig.getInstance().adjustVideoStallFeedback(this.videoStallFeedback);

					}
				}
			} catch (Exception e) {
				this.feedbackValid = false;
			}
		} else {
			this.feedbackValid = false;
		}
		this.handler.sendEmptyMessage(602);

	}

	boolean isWifiActive() {
		try {
			NetworkInfo netInfo = CoreMediator.getConnectivityManager().getActiveNetworkInfo();
			if (netInfo == null) {
				return false;
			}
			// No active network or any failure counts as not wifi.
			return ConnectivityManager.TYPE_WIFI == netInfo.getType();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any failure is reported as not LTE.
	 */
	boolean isNetworkLte() {
		try {
			if (NetworkTools.getNetworkTypeSafe(this.context) == TelephonyManager.NETWORK_TYPE_LTE) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 100 MiB (104857600 bytes) on wifi, 50 MiB (52428800) otherwise.
	 */
	private int getDownloadLimitBytes() {
		return isWifiActive() ? 100 * 1024 * 1024 : 50 * 1024 * 1024;
	}

	/**
	 * The larger test file is used on wifi; the path is appended to host.
	 */
	private String getDownloadFilePath() {
		String basePath = this.host;
		if (!this.isWifiActive()) {
			return basePath + "/testfolder/testvec_25600.bin";
		}
		return basePath + "/testfolder/testvec_100M.bin";
	}

	/**
	 * 100 MiB on wifi, 25 MiB otherwise. completeUpload reports the limit divided by 1024, so
	 * 102400 or 25600.
	 */
	private int getUploadLimitBytes() {
		return isWifiActive() ? 100 * 1024 * 1024 : 25 * 1024 * 1024;
	}

	/**
	 * Forced runs always proceed. Otherwise the step runs only when all four earlier results reach
	 * their limits: downlink at least 200, uplink at least 100, download volume at least 153600
	 * and upload volume at least 76800. Example: uplink 80 makes the result poor, so the step is
	 * skipped.
	 */
	public boolean shouldRunWebDownload() {
		boolean shouldRun = false;

		if (this.testConfig.isWebDownloadForced()) {
			return true;
		}
		if (this.resultRecord == null) {
			return false;
		}

		boolean poor = this.resultRecord.getSpeedDownlink() < 200 ||
				this.resultRecord.getSpeedUplink() < 100 ||
				this.resultRecord.getDownloadVolume() < 150 * 1024 ||
				this.resultRecord.getUploadVolume() < 75 * 1024;

		int nSpeedTestResult = poor ? 1 : 0; // 1 = POOR
		if (nSpeedTestResult == 0 /* GOOD */) {
			shouldRun = true;
		}

		return shouldRun;
	}

	public String getTestPageUrl() {
		return this.testPageUrl;
	}

	public void registerSignalListener() {
		CoreMediator.getInstance().getObserver().addListener(this);
	}

	public void unregisterSignalListener() {
		CoreMediator.getInstance().getObserver().removeListener(this);
	}

	/**
	 * Writes into resultBuffer, so it must be called while a phase block is open. For envPre and
	 * envPost it also reports progress type 24 with the signal level when a sample exists.
	 */
	private void captureEnvironment(String tag) {
		CellLocation.requestLocationUpdate();
		SystemInfoWriter.appendEnvironment(this.resultBuffer, tag, this.signalSample, this.signalTime,
				this.cellLocationCode,
				this.getLocation(), CoreMediator.getWifiManager());

		if (("envPre".equals(tag) || "envPost".equals(tag)) && this.progressListener != null && this.signalSample != null) {
			int signalLevel = this.signalSample.getSignalLevel();
			this.progressListener.onProgress(24, 0, signalLevel);
		}
	}

	/**
	 * Same snapshot as captureEnvironment, but returned as a separate string instead of being
	 * written into the open block.
	 */
	private String buildEnvironmentInfo(String tag) {
		CellLocation.requestLocationUpdate();
		StringBuilder envBuilder = new StringBuilder();
		SystemInfoWriter.appendEnvironment(envBuilder, tag, this.signalSample, this.signalTime, this.cellLocationCode,
				this.getLocation(), CoreMediator.getWifiManager());
		return envBuilder.toString();
	}

	/**
	 * These daily counters are separate from the uid counters. They reset when the stored day of
	 * month differs from today's and count the active network type. Example: stored 2 mobile and 0
	 * wifi, test on wifi, writes speedtestCounter{2#1}. With no active network the exception is
	 * logged and the field stays empty.
	 */
	private void appendTestHeader() {
		try {
			this.resultBuffer.append("speedtestType{");

			try {
				this.resultBuffer.append(this.testConfig.getTestType());
			} catch (Exception e) {
				Logger.logException(LOG_TAG, e);
			}

			this.resultBuffer.append("}");
		} catch (Exception e) {
			Logger.logException(LOG_TAG, e);
		}

		this.resultBuffer.append("speedtestCounter{");

		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(DeviceServices.getClock().currentTimeMillis());
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

			if (PrefStore.getSpeedtestDay() != dayOfMonth) {
				PrefStore.setSpeedtestCountMobile(0);
				PrefStore.setSpeedtestCountWifi(0);
			}

			NetworkInfo activeNetworkInfo = CoreMediator.getConnectivityManager().getActiveNetworkInfo();

			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				PrefStore.setSpeedtestCountWifi(PrefStore.getSpeedtestCountWifi() + 1);
			}

			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				PrefStore.setSpeedtestCountMobile(PrefStore.getSpeedtestCountMobile() + 1);
			}

			this.resultBuffer.append(PrefStore.getSpeedtestCountMobile() + "#" + PrefStore.getSpeedtestCountWifi());
			PrefStore.setSpeedtestDay(dayOfMonth);
		} catch (Exception e) {
			Logger.logException(LOG_TAG, e);
		}

		this.resultBuffer.append("}");
	}

	/**
	 * Braces are removed from the message so it cannot end the block early; "bad {x}" becomes "bad
	 * x".
	 */
	private void appendErrorInfo() {
		if (this.errorCode > 0 || this.cancelled) {
			this.resultBuffer.append("errorCode{");

			if (this.cancelled) {
				this.resultBuffer.append(500);
			} else {
				this.resultBuffer.append(this.errorCode);
			}

			this.resultBuffer.append("}");

			if (!this.cancelled && this.errorMessage != null) {
				if (this.errorMessage.length() > 0) {
					this.resultBuffer.append("errorMsg{");
					this.resultBuffer.append(this.errorMessage.replace("{", "").replace("}", ""));
					this.resultBuffer.append("}");
				}
			}
		}
	}

	/**
	 * Adds the end snapshot and the raw ping output, then closes the ping block and copies it into
	 * the report.
	 */
	private void appendResponse(PingResult result) {
		this.captureEnvironment("envPost");
		String response = result.rawOutput;
		this.resultBuffer.append("resp{");
		this.resultBuffer.append(response);
		this.resultBuffer.append("}");

		if (result.errorCode > 0 || this.cancelled) {
			this.resultBuffer.append("errorCode{");

			if (this.cancelled) {
				this.resultBuffer.append(500);
			} else {
				this.resultBuffer.append(result.errorCode);
			}

			this.resultBuffer.append("}");

			if (!this.cancelled && this.errorMessage != null) {
				if (this.errorMessage.length() > 0) {
					this.resultBuffer.append("errorMsg{");
					this.resultBuffer.append(this.errorMessage.replace("{", "").replace("}", ""));
					this.resultBuffer.append("}");
				}
			}

		}

		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer.toString());

	}

	/**
	 * When the run is cancelled or errorCode is set, nothing is recorded and this method appends
	 * no block.
	 */
	private void handlePingResult(PingResult handler) {

		// The ICMP result code is stored as icmpErrorCode. finishTest and the 304 check read it
		// together with httpPingErrorCode.
		this.icmpErrorCode = handler.errorCode;
		this.errorMessage = handler.errorMessage;
		if (!this.cancelled && this.errorCode == 0) {
			String pingResult = handler.rawOutput;

			if (this.resultRecord != null) {
				// Only the minimum is scaled; the average, maximum and deviation are stored as
				// measured, and icmpPingJitter receives the deviation.
				this.icmpPingMin = NetworkConfig.getInstance().scalePing((int) handler.minPing);
				this.pingAvg = (int) handler.avgPing;
				this.icmpPingMax = (int) handler.maxPing;
				this.icmpPingJitter = (int) handler.jitter;

				if (CoreMediator.getConfig().isPingDetailsEnabled()) {
					this.parsePingOutput(pingResult);
				}

				this.resultRecord.setICMPPingMin(this.icmpPingMin);
				this.resultRecord.setPingAvg((double) this.pingAvg);
				this.resultRecord.setPingMax((double) this.icmpPingMax);
				this.resultRecord.setPingJitter((double) this.icmpPingJitter);
			}

			// This value is what getIcmpPingTrimmedAvg returns.
			this.icmpPingTrimmedAvg = (int) PingParser.averageOfResult(handler);

			this.appendResponse(handler);
		}

	}

	/**
	 * Example summary "4 packets transmitted, 3 received, 25% packet loss, time 3004ms": the text
	 * before the first "p" gives 4 sent. The text between the first comma and the next "r" gives 3
	 * received. Loss is 100 - 300/4 = 25 and time is 3004.0. The loop then skips the first line
	 * and stores at most packetsReceived reply lines, stopping at a line that starts with "-". Any
	 * exception is logged and keeps the fields already set.
	 */
	private void parsePingOutput(String output) {
		if (output != null) {
			try {
				int msgIndex = output.indexOf("---\n");
				// summHeader is of the form "4 packets transmitted, x received, y% packet loss, time z ms"
				String summHeader = output.substring(msgIndex + 4, output.indexOf(10, msgIndex + 5));
				int startIndex
						= summHeader.indexOf("p"); // Need to consider the "packets transmitted"/"packet transmitted" sequence
				this.packetsSent = Integer.parseInt(summHeader.substring(0, startIndex).trim());
				startIndex = summHeader.indexOf(",") + 1;
				int endIndex = summHeader.indexOf("r", startIndex + 1);
				this.packetsReceived = Integer.parseInt(summHeader.substring(startIndex, endIndex).trim());
				this.packetLoss = 100 - this.packetsReceived * 100 / this.packetsSent;
				startIndex = summHeader.indexOf("time") + 4;
				endIndex = summHeader.indexOf("ms", startIndex);
				this.pingTimeMs = Double.parseDouble(summHeader.substring(startIndex, endIndex).trim());
				this.pingLines = new String[this.packetsReceived];
				startIndex = 0;
				// stop at the summary line, which starts with a minus sign
				while (!output.startsWith("-") && startIndex <= this.packetsReceived) {
					endIndex = output.indexOf(10, 2);
					if (startIndex > 0) {
						this.pingLines[startIndex - 1] = output.substring(0, endIndex);
					}
					output = output.substring(endIndex + 1, output.length());
					++startIndex;
				}
			} catch (Exception e) {
				Logger.logException(LOG_TAG, e);
			}
		}
	}

	/**
	 * Example delays 10,12,14,30,50 give an average of 116/5 = 23 after truncation. Squared
	 * deviations sum to 1149, and the standard deviation is sqrt(229.8) ≈ 15.16, so the block
	 * reads delay{10#12#14#30#50#23#15.16}. The minimum starts from the first nonzero delay. The
	 * last sample with an error sets errorCode, and the returned average becomes the progress
	 * value of message 313.
	 */
	private int computePingStats(ArrayList<HttpPingSample> pingResults) {
		int avg = 0;
		int jitter = 0;
		int delaySum = 0;
		int min = 0;
		int max = 0;
		double stDev = 0.0D;
		int pingCount = pingResults.size();
		int[] pings = new int[pingCount];
		int[] lengths = new int[pingCount];

		int i = 0;

		for (; i < pingCount; i++) {
			HttpPingSample res = pingResults.get(i);
			avg = res.delay;
			if (min == 0) {
				min = avg;
			}

			min = Math.min(avg, min);
			max = Math.max(avg, max);

			if (res.errorCode > 0) {
				this.errorCode = res.errorCode;
				this.errorMessage = res.errorMessage;
			}

			pings[i] = avg;
			// The length falls back to the offset span when the sample gives no positive length.
			lengths[i] = res.length > 0 ? res.length : res.endOffset - res.startOffset;
			delaySum = delaySum + avg;
		}

		if (pingCount > 0) {
			avg = (int) ((double) delaySum / (double) pingCount);

			for (i = 0; i < pingCount; ++i) {
				stDev += (double) ((pings[i] - avg) * (pings[i] - avg));
			}

			stDev = Math.sqrt(stDev / (double) pingCount);

			if (pingCount == 5) {
				int[] sorted = new int[pingCount];
				System.arraycopy(pings, 0, sorted, 0, pingCount);
				Arrays.sort(sorted);
				// Jitter is computed only for exactly five samples, as the mean of the three
				// fastest: the sum minus the two largest, divided by 3. Delays 10,12,14,30,50 give
				// delaySum 116, so jitter is (116-30-50)/3 = 12.
				jitter = (int) ((double) (delaySum - sorted[3] - sorted[4]) / 3.0D);
			}

		} else {
			avg = 0;
		}

		// httpPingErrorCode keeps this phase's error after errorCode is cleared below, so finishTest
		// and the 304/98/99 checks can still see it.
		this.httpPingErrorCode = this.errorCode;
		this.lastNetworkInfo = this.errorMessage;
		if (!this.cancelled && this.errorCode == 0) {
			this.captureEnvironment("envPost");
			this.resultBuffer.append("delay{");

			for (i = 0; i < pingCount; i++) {
				this.resultBuffer.append(pings[i]);
				this.resultBuffer.append("#");
			}

			if (pingCount > 0) {
				this.resultBuffer.append(avg);
				this.resultBuffer.append("#");
				this.resultBuffer.append(String.format(Locale.US, "%.2f", stDev));
			}

			this.resultBuffer.append("}");
			if (pingCount > 0) {
				this.resultBuffer.append("len{");

				for (i = 0; i < pingCount; i++) {
					this.resultBuffer.append(lengths[i]);
					this.resultBuffer.append("#");
				}

				this.resultBuffer.append("}");
			}

			for (i = 0; i < pingCount; ++i) {
				this.resultBuffer.append("conn{");
				HttpPingSample res = pingResults.get(i);
				this.resultBuffer.append(res.connectionInfo);
				this.resultBuffer.append("}");
			}
		}

		this.appendErrorInfo();

		// errorCode is cleared so an HTTP ping failure does not count as a test error in
		// finishTest. From here on it survives only in httpPingErrorCode.
		this.errorCode = 0;
		this.errorMessage = "";
		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer.toString());

		// A cancelled run is finished here; otherwise the chain continues through dispatchPhase.
		if (this.cancelled) {
			this.handler.sendEmptyMessage(1);
		}
		this.httpPingAvg = avg;
		this.httpPingMin = NetworkConfig.getInstance().scalePing(min);
		this.httpPingMax = max;
		this.httpPingStdDev = (int) stDev;
		this.pingJitter = jitter;

		if (this.resultRecord != null) {
			this.resultRecord.setHttpPingAvg((double) this.httpPingAvg);
			this.resultRecord.setHttpPingMin(this.httpPingMin);
			this.resultRecord.setHttpPingMax((double) this.httpPingMax);
			this.resultRecord.setHttpPingStdDev((double) this.httpPingStdDev);
		}

		return avg;
	}

	/**
	 * B50 is used when the collector has more than 15 buckets, and the overall average otherwise.
	 * When no mobile network is active, the average replaces it in every case. The closing "}" is
	 * appended even without a history entry. An error or cancel posts message 1, which ends the
	 * run.
	 */
	private int completeDownload() {
		SpeedCollector checker = this.downloadChecker;
		this.downloadClientAvg = checker.getOverallSpeed();

		if (this.downloadChecker.bucketCount > 15) {
			this.downloadB50 = checker.getTrimmedSpeed();
			this.downloadClientResult = NetworkConfig.getInstance().scaleDownloadSpeed(this.downloadB50);
		} else {
			this.downloadClientResult = NetworkConfig.getInstance().scaleDownloadSpeed(this.downloadClientAvg);
		}

		boolean isWifi = !NetworkTools.isMobileNetworkActive();

		if (isWifi) {
			this.downloadClientResult = NetworkConfig.getInstance().scaleDownloadSpeed(this.downloadClientAvg);
		}

		this.downloadVolume = checker.getTotalBytes();
		this.errorCode = checker.getErrorCode();
		this.errorMessage = checker.getErrorMessage();

		if (this.resultRecord != null) {
			this.resultRecord.setSpeedDownlink(this.downloadClientResult);
			this.resultRecord.setDownloadVolume(this.downloadVolume);
			// networkMode 1 means mobile and 0 means wifi. applyFeedback uses it to choose the
			// feedback key.
			this.networkMode = !isWifi ? 1 : 0;
			this.setNetworkInfo(isWifi);

			this.captureEnvironment("envPost");
			this.resultBuffer.append("maxDurationSec{" + checker.getMaxDurationSec() + "}");
			this.resultBuffer.append("maxDataVolumeMB{" + checker.getTotalMegabytes() + "}");
			this.resultBuffer.append("url{");
			this.resultBuffer.append(checker.server);
			this.resultBuffer.append("}");

			this.resultBuffer.append("clientResultMain{" + this.downloadClientResult + "}");
			this.resultBuffer.append("clientResultAvg{" + this.downloadClientAvg + "}");
			this.resultBuffer.append("clientResultB50{" + this.downloadB50 + "}");

			checker.appendReport(this.resultBuffer);
			this.appendErrorInfo();
		}

		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer.toString());
		if (this.errorCode > 0 || this.cancelled) {
			this.handler.sendEmptyMessage(1);
		}

		return this.downloadClientResult;
	}

	/**
	 * The SSID is stored as detail and provider only when the feature flag allows it, and ""
	 * otherwise.
	 */
	private void setNetworkInfo(boolean isWifi) {
		this.resultRecord.setNetwork(isWifi ? "wlan" : "mobile");
		this.resultRecord.setNetworkDetail(isWifi ? (CoreMediator.getFeatureFlags().isWifiSsidStore() ? getWifiSsid() : "")
				: getMobileNetworkType());

		int val = isWifi ? 1 : 0;
		this.resultRecord.setMode(val);

		if (!isWifi) {
			this.resultRecord.setNetworkSubtype(NetworkTools.getNetworkTypeGroup(NetworkTools.getNetworkType()));
			this.resultRecord.setNetworkProvider(NetworkTools.getNetworkOperatorName());
		} else {
			this.resultRecord.setNetworkProvider(CoreMediator.getFeatureFlags().isWifiSsidStore() ? getWifiSsid() : "");
		}
	}

	/**
	 * Returns "" instead of null when there is no manager, connection info or SSID.
	 */
	private static String getWifiSsid() {
		String ssid = null;
		WifiManager wifiManager = CoreMediator.getWifiManager();
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				ssid = wifiInfo.getSSID();
			}
		}
		return ssid != null ? ssid : "";
	}

	private String getMobileNetworkType() {
		String subtype = null;

		try {
			ConnectivityManager cm = CoreMediator.getConnectivityManager();
			if (cm != null) {
				NetworkInfo i = cm.getActiveNetworkInfo();
				if (i != null) {
					subtype = i.getSubtypeName();
				}
			}
		} catch (Exception e) {
		}

		return subtype != null ? subtype : "";
	}

	/**
	 * On wifi or LTE the result is taken from the average, not B50. The offset speed replaces that
	 * average when it is below the scaled result but above 20% of it. Example: result 1000 and
	 * offset 600 gives 600 < 1000 and 600 > 200, so the average becomes 600. With offset 150 the
	 * average is kept.
	 */
	private int completeUpload() {
		SpeedCollector checker = this.uploadChecker;
		this.uploadClientAvg = checker.getOverallSpeed();

		if (checker.bucketCount > 15) {
			this.uploadB50 = checker.getTrimmedSpeed();
			this.uploadClientResult = NetworkConfig.getInstance().scaleUploadSpeed(this.uploadB50);

		} else {
			this.uploadClientResult = NetworkConfig.getInstance().scaleUploadSpeed(this.uploadClientAvg);
		}

		boolean isWifiOrLte = !(NetworkTools.isMobileNetworkActive() && !this.isNetworkLte());

		if (isWifiOrLte) {
			int uSpeedWithOffset = checker.getSpeedWithOffset();
			if (this.uploadClientResult > uSpeedWithOffset
					&& (uSpeedWithOffset > this.uploadClientResult * 0.2)) {
				this.uploadClientAvg = uSpeedWithOffset;
			}
			this.uploadClientResult = NetworkConfig.getInstance().scaleUploadSpeed(this.uploadClientAvg);
		}

		this.uploadVolume = checker.getTotalBytes();
		this.errorCode = checker.getErrorCode();
		this.errorMessage = checker.getErrorMessage();

		if (this.resultRecord != null) {
			this.resultRecord.setSpeedUplink(this.uploadClientResult);
			this.resultRecord.setUploadVolume(this.uploadVolume);

			this.captureEnvironment("envPost");
			int limitKb = this.getUploadLimitBytes() / 1024;

			this.resultBuffer.append("maxkBytes{");
			this.resultBuffer.append(limitKb);
			this.resultBuffer.append("}");
			this.resultBuffer.append("url{");
			this.resultBuffer.append(this.host);
			this.resultBuffer.append("/testfolder/ds3jhgs7.php");
			this.resultBuffer.append("}");

			this.resultBuffer.append("clientResultMain{" + this.uploadClientResult + "}");
			this.resultBuffer.append("clientResultAvg{" + this.uploadClientAvg + "}");
			this.resultBuffer.append("clientResultB50{" + this.uploadB50 + "}");

			checker.appendReport(this.resultBuffer);
			this.appendErrorInfo();
		}

		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer.toString());
		if (this.errorCode > 0 || this.cancelled) {
			this.handler.sendEmptyMessage(1);
		}

		return this.uploadClientResult;
	}

	/**
	 * The 403 timestamp replaces the last slot of buffer 0, and stopTime counts from the first 402
	 * sample. Example: first sample at testStart+120 and end at testStart+2120 give stopTime 2000
	 * and u0 offset 120. Page size uses mobile bytes on mobile and total bytes otherwise: 1572864
	 * bytes become 1536 kB. Without a 402 sample, only the snapshot and error info close the
	 * block.
	 */
	private int recordSample(long timestamp) {
		++this.sampleCount;

		if (this.bufferCount > 0 && this.sampleBuffers[0].size > 0) {
			SampleBuffer buffer = this.sampleBuffers[0];
			int i = 0;

			buffer.timestamps[buffer.size - 1] = timestamp;
			this.stopTime = (int) (buffer.timestamps[buffer.size - 1] - buffer.samples[0]);

			if (this.resultRecord != null) {
				this.resultRecord.setWebTimeMs(this.stopTime);

				long nowMillis = System.currentTimeMillis();
				long endUidRx = com.tm.monitoring.UidTrafficStats.getRxBytes(this.appUid, nowMillis);
				long endUidTx = com.tm.monitoring.UidTrafficStats.getTxBytes(this.appUid, nowMillis);
				long deltaMobileRx = TrafficStats.getMobileRxBytes();
				long deltaMobileTx = TrafficStats.getMobileTxBytes();
				long deltaTotalRx = TrafficStats.getTotalRxBytes();
				long deltaTotalTx = TrafficStats.getTotalTxBytes();
				this.uidRxBytes = endUidRx - this.uidRxBytes;
				this.uidTxBytes = endUidTx - this.uidTxBytes;
				this.mobileRxBytes = deltaMobileRx - this.mobileRxBytes;
				this.mobileTxBytes = deltaMobileTx - this.mobileTxBytes;
				this.totalRxBytes = deltaTotalRx - this.totalRxBytes;
				this.totalTxBytes = deltaTotalTx - this.totalTxBytes;

				if (NetworkTools.isMobileNetworkActive()) {
					this.resultRecord.setWebSizeKb((int) (this.mobileRxBytes / 1024));
					this.webDownloadSpeed = this.resultRecord.getWebDownloadSpeed();
				} else {
					this.resultRecord.setWebSizeKb((int) (this.totalRxBytes / 1024));
					this.webDownloadSpeed = this.resultRecord.getWebDownloadSpeed();
				}

				this.resultBuffer.append("urld{");

				int buffer_size = buffer.size;
				this.resultBuffer.append("c{");
				this.resultBuffer.append(buffer_size);
				this.resultBuffer.append("}");

				while (i < buffer_size) {
					this.resultBuffer.append("u");
					this.resultBuffer.append(i);
					this.resultBuffer.append("{");
					this.resultBuffer.append(this.resultRecord.getServerUrl());
					this.resultBuffer.append("#");
					int offset = (int) (buffer.samples[i] - this.testStart);
					this.resultBuffer.append(offset);
					this.resultBuffer.append("}");
					++i;
				}

				this.resultBuffer.append("}");
				this.resultBuffer.append("stopt{");
				this.resultBuffer.append(this.stopTime);
				this.resultBuffer.append("}");
				this.resultBuffer.append("rxUid{" + this.uidRxBytes + "}");
				this.resultBuffer.append("txUid{" + this.uidTxBytes + "}");
				this.resultBuffer.append("rxM{" + this.mobileRxBytes + "}");
				this.resultBuffer.append("txM{" + this.mobileTxBytes + "}");
				this.resultBuffer.append("rxW{" + this.totalRxBytes + "}");
				this.resultBuffer.append("txW{" + this.totalTxBytes + "}");
			}

		}

		this.captureEnvironment("envPost");
		this.appendErrorInfo();
		this.resultBuffer.append("}");
		this.fullResultBuffer.append(this.resultBuffer.toString());

		return this.stopTime;
	}

	/**
	 * Handle messages from test tasks and listeners.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		int progressType = msg.what;
		int progress = 100;
		int progressUpdate = 0;

		try {
			switch (msg.what) {
				case 1:
					this.finishTest();
					progress = 0;
					break;

				case 11:
					progressUpdate = (Integer) msg.obj;
					progress = 0;
					break;

				case 20:
					progressUpdate = (Integer) msg.obj;
					progress = 0;
					break;

				// Snapshot requested by a task; the tag comes in msg.obj and no progress is
				// reported.
				case 24:
					if (msg.obj != null) {
						this.captureEnvironment((String) msg.obj);
					}
					return false;

				// Router query replies are reported to the listener as 304. Like the ping result,
				// they post 300 and end the run when both ping kinds failed or the run was
				// cancelled.
				case 98:
					progressType = 304;
					this.handleIadResponse((String) msg.obj);
					this.handler.sendEmptyMessage(300);
					if (this.icmpErrorCode > 0 && this.httpPingErrorCode > 0 || this.cancelled) {
						this.handler.sendEmptyMessage(1);
					}
					break;

				case 99:
					progressType = 304;
					this.handleUpnpResponse((String) msg.obj);
					this.handler.sendEmptyMessage(300);
					if (this.icmpErrorCode > 0 && this.httpPingErrorCode > 0 || this.cancelled) {
						this.handler.sendEmptyMessage(1);
					}
					break;

				case 301:
					this.startPing();
					progress = 0;
					break;

				// Starts a 500 ms tick: each 303 schedules the next one until message 304 removes
				// the pending tick.
				case 302:
					progress = 75;
					this.handler.sendEmptyMessageDelayed(303, 500L);
					break;

				case 303:
					this.handler.sendEmptyMessageDelayed(303, 500L);
					progress = 0;
					break;

				case 304: {
					this.handler.removeMessages(303);
					PingResult pingResult = (PingResult) msg.obj;
					// The configured ping host marks the ICMP phase result. When a gateway ping
					// follows, the method returns without notifying the listener, and the
					// gateway's own 304 arrives later.
					if (this.testConfig.getPingHost().equals(pingResult.host)) {
						this.icmpErrorCode = pingResult.errorCode;
						this.handlePingResult(pingResult);
						if (NetworkTools.isGatewayPingEnabled()) {
							this.startGatewayPing();
							return false;
						}
					} else {
						this.appendResponse(pingResult);

						// Short-circuit: the IAD query is tried only when the UPnP query did not
						// start. A started query defers the 300 post to message 98 or 99.
						if (this.tryStartWifiUpnp() || this.tryStartIad()) {
							return false;
						}
					}

					this.handler.sendEmptyMessage(300);
					if (this.icmpErrorCode > 0 && this.httpPingErrorCode > 0 || this.cancelled) {
						this.handler.sendEmptyMessage(1);
					}
					break;
				}

				case 311:
					progress = 25;
					break;

				// A payload of the wrong type is ignored, which leaves progressUpdate at 0.
				case 313:
					progress = 50;
					if (msg.obj != null) {
						try {
							progressUpdate = this.computePingStats((ArrayList<HttpPingSample>) msg.obj);
						} catch (Exception ignored) {
						}
					}
					break;

				// Buffer 0 holds at most 10 page sample times. Stored samples return without a
				// listener call; once the buffer is full, a sample is not stored and is reported
				// with progress 50.
				case 402: {
					progress = 50;
					SampleBuffer dlBuffer;
					if (this.bufferCount == 0) {
						dlBuffer = new SampleBuffer(10);
						this.sampleBuffers[this.bufferCount++] = dlBuffer;
					} else {
						dlBuffer = this.sampleBuffers[0];
					}

					if (dlBuffer.size >= 0 && dlBuffer.size < dlBuffer.samples.length) {
						dlBuffer.samples[dlBuffer.size] = (Long) msg.obj;
						++dlBuffer.size;
						return false;
					}
					break;
				}

				case 403:
					if (this.sampleCount == 0) {
						progressUpdate = this.recordSample((Long) msg.obj);
						break;
					}
					return false;

				// completeDownload and completeUpload later overwrite errorCode with the
				// collector's own code.
				case 501:
				case 502:
				case 503:
				case 505:
				case 506:
				case 507:
					this.errorCode = msg.what;
					this.errorMessage = (String) msg.obj;
					progress = 0;
					break;

				case 600:
					this.sendFeedback();
					progress = 0;
					break;

				case 601:
					this.applyFeedback((JSONObject) msg.obj);
					progress = 0;
					break;

				// A custom URL in the bundle is honoured only in video test mode 0; see
				// startVideoLoad.
				case 705:
					if (msg.getData() != null) {
						Bundle data = msg.getData();
						if (data.containsKey("KEY_CUSTOM_VIDEO_URL")) {
							this.startVideoLoad(data.getString("KEY_CUSTOM_VIDEO_URL"));
						} else {
							this.startVideoLoad(null);
						}
					} else {
						this.startVideoLoad(null);
					}
					progress = 0;
					break;

				case 706:
					if (msg.obj != null) {
						try {
							this.videoInfo = (VideoStream) msg.obj;
							this.videoUrl = this.videoInfo.getUrl();
							Logger.verbose("VideoURL", this.videoUrl);
						} catch (Exception ignored) {
						}
					}

					// 701 and 700 have no case here, so they reach the listener through the
					// default branch with progress 0.
					this.handler.sendEmptyMessageDelayed(701, 1000L);
					this.handler.sendEmptyMessageDelayed(700, 30000L);
					progress = 0;
					break;

				case 800:
					progressType = 100;
					progress = 0;
					break;

				// msg.obj is {progress, speed}. Example: 802 with {40, 3500} reports (102, 40,
				// scaleDownloadSpeed(3500)), and 902 maps to 202 with the upload scaling.
				case 802:
				case 902: {
					int[] bytesAndSpeed = (int[]) msg.obj;
					progress = bytesAndSpeed[0];
					progressUpdate = progressType == 802
							? NetworkConfig.getInstance().scaleDownloadSpeed(bytesAndSpeed[1])
							: NetworkConfig.getInstance().scaleUploadSpeed(bytesAndSpeed[1]);
					progressType = progressType == 802 ? 102 : 202;
					break;
				}

				case 803:
					progressType = 103;
					// The value returned by completeDownload goes through scaleDownloadSpeed
					// before it is reported as 103; 903 does the same with the upload scaling.
					progressUpdate = NetworkConfig.getInstance().scaleDownloadSpeed(this.completeDownload());
					break;

				case 900:
					progressType = 200;
					progress = 0;
					break;

				case 903:
					progressType = 203;
					progressUpdate = NetworkConfig.getInstance().scaleUploadSpeed(this.completeUpload());
					break;

				// Counterpart of dispatchPhase(9): auto-start runs begin here, manual runs there.
				case 1000:
					if (this.testConfig.isAutoStart()) {
						this.beginTest();
					}
					progress = 0;
					break;

				case 1001:
					progress = 0;
					break;

				// A new message carries what and the bundle; msg.obj is not forwarded.
				case 2000:
					if (this.externalHandler != null) {
						Message fwd = new Message();
						fwd.what = msg.what;
						if (msg.getData() != null) {
							fwd.setData(msg.getData());
						}
						this.externalHandler.sendMessage(fwd);
					}
					progress = 0;
					break;

				default:
					progress = 0;
					break;
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
			return false;
		}

		// Send progress update to listener
		try {
			if (this.progressListener != null) {
				synchronized (this.progressListener) {
					this.progressListener.onProgress(progressType, progress, progressUpdate);
				}
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}

		return false;
	}

	/**
	 * Get the task handler.
	 */
	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Get the current error code.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Check if test is cancelled.
	 */
	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Get upload client result.
	 */
	public int getUploadClientResult() {
		return this.uploadClientResult;
	}

	/**
	 * Get upload client average.
	 */
	public int getUploadClientAvg() {
		return this.uploadClientAvg;
	}

	/**
	 * Get upload B50.
	 */
	public int getUploadB50() {
		return this.uploadB50;
	}

	/**
	 * Get download client result.
	 */
	public int getDownloadClientResult() {
		return this.downloadClientResult;
	}

	/**
	 * Get download client average.
	 */
	public int getDownloadClientAvg() {
		return this.downloadClientAvg;
	}

	/**
	 * Get download B50.
	 */
	public int getDownloadB50() {
		return this.downloadB50;
	}

	/**
	 * Get the current HTTP error code.
	 */
	public int getIcmpErrorCode() {
		return this.icmpErrorCode;
	}

	/**
	 * Get the result error code.
	 */
	public int getHttpPingErrorCode() {
		return this.httpPingErrorCode;
	}

	/**
	 * Get HTTP ping minimum.
	 */
	public int getHttpPingMin() {
		return this.httpPingMin;
	}

	/**
	 * Get HTTP ping average.
	 */
	public int getHttpPingAvg() {
		return this.httpPingAvg;
	}

	/**
	 * Get the ICMP ping average of the last ping result.
	 */
	public int getIcmpPingTrimmedAvg() {
		return this.icmpPingTrimmedAvg;
	}

	/**
	 * Get ping jitter.
	 */
	public int getPingJitter() {
		return this.pingJitter;
	}

	/**
	 * Get ICMP ping minimum.
	 */
	public int getIcmpPingMin() {
		return this.icmpPingMin;
	}

	/**
	 * Get ping average.
	 */
	public int getPingAvg() {
		return this.pingAvg;
	}

	/**
	 * Get the stop time.
	 */
	public int getStopTime() {
		return this.stopTime;
	}

	/**
	 * Get the result record.
	 */
	public SpeedTestHistoryEntry getResultRecord() {
		if (this.resultRecord == null) {
			this.resultRecord = new SpeedTestHistoryEntry();
		}
		return this.resultRecord;
	}

	/**
	 * Start video load test.
	 */
	private void startVideoLoad(String customUrl) {
		SpeedTestTask task;

		// In video test modes above 0 the fixed URL is always used and customUrl is ignored.
		// Resolutions 5 and 6 use VideoStreamListTask; all others use VideoAdaptiveFormatsTask.
		if (PrefStore.getVideoTestMode() > 0L) {
			task = (this.testConfig.getVideoResolution() != 5 && this.testConfig.getVideoResolution() != 6)
					? new VideoAdaptiveFormatsTask(this.getHandler(), this.testConfig.getVideoPageUrl(), this.testConfig)
					: new VideoStreamListTask(this.getHandler(), this.testConfig.getVideoPageUrl(), this.testConfig);
		} else {
			if (customUrl != null) {
				task = new VideoStreamListTask(this.getHandler(), customUrl, this.testConfig);
			} else {
				task = new VideoStreamListTask(this.getHandler(), this.testConfig.getVideoPageUrl(), this.testConfig);
			}
		}

		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Set video result.
	 */
	public void setVideoResult(final STVideoTestResult result) {
		this.videoResult = result;
	}

	/**
	 * The first configured test page path wins. Example: paths ["web1"] give host + "/web1/"; with
	 * none the default path is used.
	 */
	private String buildTestPageUrl() {
		String defaultPath = this.host + "/testpage_km/";

		String[] fields = CoreMediator.getConfig().getWebTestConfig().getTestPagePaths();
		if (fields != null && fields.length > 0) {
			return this.host + "/" + fields[0] + "/";
		}

		return defaultPath;
	}

	/**
	 * Always reports the speed test as not available.
	 */
	public boolean isAvailable() {
		CoreMediator.getConfig();
		return false;
	}
}
