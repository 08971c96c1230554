package com.tm.autotest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedTestWebClient;
import com.tm.speedtest.VideoTest;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

/**
 * Runs the enabled sub-tests of one automatic speed test one after another. Progress messages from
 * com.tm.speedtest.SpeedTestRunner drive it, and it reports start, progress, abort and finish to the listener.
 */
public class SpeedTestRunner implements Handler.Callback
{
	public static enum TestType
	{
		ROSTTypeDownload, ROSTTypeUpload, ROSTTypePingHttp, ROSTTypePing, ROSTTypeWebsite, ROSTTypeVideo
	}

	/**
	 * Indexed by TestType ordinal. Each value is the id passed to runTest: download 2, upload 3,
	 * ping http 6, ping 4, website 5, video 8.
	 */
	private int[] pendingStates = {0, 0, 0, 0, 0, 0}; // Test id to run per type, 0 when nothing is pending
	private int pendingTest;		// The test to run directly, negative when none
	/**
	 * Two-slot ring of the signal levels the engine reports; MIN_VALUE marks an empty slot.
	 */
	private int[] signalLevels = {Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int sampleIndex = 0;	// Must be less than the number of slots.
	private int webLoadCount;		// Website load events seen since the page load started

	/* The battery level below which the speedtest needs a charging phone. */
	private int batteryThreshold;

	private boolean finished = false;		// Whether the run is finished or not.
	private final com.tm.speedtest.SpeedTestRunner speedTest;
	private AutoTestTask task;				// The task to notify
	private AutoTestTaskListener listener;	// The callback to call
	com.tm.speedtest.SpeedTestRunner optionalSpeedTest;
	Context context;
	AutoSpeedConfig speedConfig;
	PowerManager.WakeLock wakeLock;
	private Handler handler;
	private VideoTest videoTest;
	private WebView testWebView;	// Web view of the website test, only touched on the main thread
	private int errorCode;	// Last error message id reported by the speedtest


	public SpeedTestRunner(AutoTestTaskListener aListener, AutoTestTask aTask)
	{
		this.task = aTask;
		context = CoreMediator.getContext();
		listener = aListener;
		// Handler(callback) binds to the constructing thread's looper, so this runner must be
		// built on a thread that has one.
		handler = new Handler(this);

		speedConfig = aTask != null ? aTask.stConfig : null;

		// With -1, the battery check passes for any level of 0 or more.
		batteryThreshold = speedConfig != null ? speedConfig.getBatteryLimit() : -1;

		optionalSpeedTest = speedConfig != null ? com.tm.speedtest.SpeedTestRunner.create(context, speedConfig) : null;

		/* The main test */
		speedTest = com.tm.speedtest.SpeedTestRunner.create(context, speedConfig);
		speedTest.setProgressListener(speedTestListener);

		/* Initialize the tests to be run. */
		int index;

		index = TestType.ROSTTypeDownload.ordinal();
		if (speedConfig.isDownloadEnabled())
		{
			pendingStates[index] = 2;
		}

		index = TestType.ROSTTypeUpload.ordinal();
		if (speedConfig.isUploadEnabled())
		{
			pendingStates[index] = 3;
		}

		index = TestType.ROSTTypePingHttp.ordinal();
		if (speedConfig.isHttpPingEnabled())
		{
			pendingStates[index] = 6;
		}

		index = TestType.ROSTTypePing.ordinal();
		if (speedConfig.isIcmpPingEnabled())
		{
			pendingStates[index] = 4;
		}

		index = TestType.ROSTTypeWebsite.ordinal();
		if (speedConfig.isWebDownloadEnabled())
		{
			pendingStates[index] = 5;
		}

		index = TestType.ROSTTypeVideo.ordinal();
		if (speedConfig.isVideoEnabled())
		{
			pendingStates[index] = 8;
			videoTest = new VideoTest(speedTest.getHandler());
		}

		// The first runNext call runs test id 0 directly and then sets -1. Later calls walk
		// pendingStates.
		pendingTest = 0; // The first run starts test 0 directly

	}

	/**
	 * Checks conditions to run the speedtest.
	 *
	 * @return a TaskResult indicating whether the precondition was ok or not.
	 */
	private AutoTestTask.TaskResult checkPreconditions()
	{
		AutoTestTask.TaskResult retval;
		int pluggedValue = BatteryInfo.getPlugged();
		int batteryPercentage = BatteryInfo.getLevel();

		/* Assuming it will pass */
		retval = AutoTestTask.TaskResult.PASSED;

		// The radio is checked first, so an off radio fails even on a charged, plugged phone.
		if (!NetworkTools.isRadioOn())
		{
			return AutoTestTask.TaskResult.FAILED_REASON_RADIO_OFF;
		}

		// E.g. threshold 20 and level 15: the check fails on battery and passes on AC, USB or
		// wireless charging.
		if (batteryPercentage < batteryThreshold)
		{
			/* A charging phone is exempt from the battery limit. */
			if (pluggedValue != BatteryManager.BATTERY_PLUGGED_AC && pluggedValue != BatteryManager.BATTERY_PLUGGED_USB &&
					pluggedValue != BatteryManager.BATTERY_PLUGGED_WIRELESS)
			{
				retval = AutoTestTask.TaskResult.FAILED_REASON_BATTERY_LEVEL;
			}
		}
		return retval;
	}

	/**
	 * Call this to start the SpeedTest. Aborts the task if the preconditions
	 * fail, otherwise notifies onTaskStarted.
	 */
	public void start()
	{
		Logger.verbose("RO.AutoTest.SpeedTest", "start speedtest");
		AutoTestTask.TaskResult result;
		result = checkPreconditions();

		// With a null task, nothing is notified and abort is not called.
		if (result != AutoTestTask.TaskResult.PASSED)
		{
			if (task != null)
			{
				task.state = AutoTestTask.TaskState.RUN_CONDITION_FAILED;
				task.result = result;

				if (listener != null)
				{
					listener.onTaskAborted(task);
				}

				abort();
			}
		}
		else
		{
			finished = false;
			acquireWakeLock();

			speedTest.registerSignalListener();
			// The first test is queued as message 9999, so on the handler's thread onTaskStarted
			// is delivered before any test runs.
			CoreMediator.getInstance().startLocationUpdates("network");

			/* The first test is started from the handler queue. */
			handler.sendEmptyMessage(9999);

			if (listener != null)
			{
				listener.onTaskStarted(task);
			}

			Logger.verbose("RO.AutoTest.SpeedTest", "speedtest started");
		}
	}

	private final STProgressListener speedTestListener = new STProgressListener()
	{
 		@Override
 		public void onProgress(int messageid, int percent, int value)
		{
			switch (messageid)
			{

				case 10:
				{
					runNext();
					break;
				}
				case 24:
				{
					signalLevels[sampleIndex] = value;
					// Alternates slots 0 and 1, so a third sample overwrites the first.
					sampleIndex = (sampleIndex + 1) % 2;
					break;
				}
				case 100:
				{
					onDownloadEvent();
					break;
				}
				case 200:
				{
					onUploadEvent();
					break;
				}
				case 300:
				{
					onPingEvent();
					break;
				}
				case 310:
				{
					onPingHttpEvent();
					break;
				}
				case 400:
				{
					onWebsiteEvent();
					break;
				}
				case 700:
				{
					finishVideo();
					break;
				}
				case 701:
				{
					startVideoTest();
					break;
				}
				case 704:
				{
					pollVideo();
					break;
				}
				default:
				{
					break;
				}
			}

			// Kept until runNext starts the next test, which resets it to 0.
			if (messageid >= 501 && messageid <= 507)
			{
				/* Error reported by the speedtest, kept as the failure reason. */
				errorCode = messageid;
			}
			else if (messageid == 1)
			{
				/* The speedtest finished, clean it up and notify the listener. */
				speedTest.unregisterSignalListener();
				finishTest();
			}
			else if (mapMessageToType(messageid) != null)
			{
				double progress = percent / 100.0;
			}
		}

	};

	/**
	 * abort sets finished, so an aborted run never reports SUCCESS. The wake lock is released
	 * either way.
	 */
	private void finishTest()
	{
		releaseWakeLock();
		destroyTestPage();

		if (!finished)
		{
			task.state = AutoTestTask.TaskState.SUCCESS;

			if (listener != null)
			{
				listener.onTaskFinished(task);
			}
		}
	}

	/**
	 * Call this to abort the SpeedTest.
	 */
	public void abort()
	{
		// finished is set before message 1 is sent, so a finishTest that follows does not report
		// success.
		speedTest.cancel(); // Stops it if running
		finished = true;
		speedTest.unregisterSignalListener();
		speedTest.getHandler().sendEmptyMessage(1);
	}

	/**
	 * Runs the next pending process. When runs out of queued processes, notifies the main speedtest to finish.
	 */
	private void runNext()
	{
		// Starts at most one test per call, in TestType order. Each entry is cleared before its
		// test starts, so every enabled test runs once. When none are left, message 1 tells the
		// engine to finish.
		int test;

		if (finished == false)
		{
			/* Normal run trough the tests that have pended */
			if (pendingTest < 0)
			{
				errorCode = 0; // Resetting the failure reason.
				signalLevels[0] = Integer.MIN_VALUE;
				signalLevels[1] = Integer.MIN_VALUE;
				sampleIndex = 0;

				for (test = 0; test < pendingStates.length; test++)
				{
					if (pendingStates[test] > 0)
					{
						/* Run this one */
						int testToRun = pendingStates[test];
						pendingStates[test] = 0; // Completed

						// Losing the radio between tests aborts the rest of the run.
						if (NetworkTools.isRadioOn())
						{
							// errorCode carries the index of the test being started, for
							// onTaskProgress.
							task.errorCode = test;

							if (listener != null)
							{
								listener.onTaskProgress(task);
							}

							if (testToRun == 5)
							{
								/* Load test URL and wait to finish */
								loadTestPage();
							}
							else
							{
								if (testToRun == 8)
								{
									requestVideoUrl();
								}
								else
								{
									speedTest.dispatchPhase(testToRun);
								}
							}
							return; // Next one
						}
						/* Else, lost radio on, abort speedtest. */
						abort();
						return;
					}
				}
				/* Reaching here, all tests pended have run, notify the main speedtest finish. */
				speedTest.getHandler().sendEmptyMessage(1);
			}
			else
			{
				/* Run the requested test and reset the trigger. */
				speedTest.dispatchPhase(pendingTest);

				// The direct start happens only once; from here on the pending table is used.
				pendingTest = -1;
			}
		}
	}

	/* The WebView is created and loaded on the main thread. */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadTestPage()
	{
		// WebView must be created and used on the main thread, so this is posted to the main
		// looper. Load events reach the engine's handler through SpeedTestWebClient.
		android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
		Runnable webViewRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				final RelativeLayout rl = new RelativeLayout(context);
				WebView webView = new WebView(context);
				rl.addView(webView);
				testWebView = webView;

				if (webView == null)
				{
					throw new NullPointerException("ROSpeedTestListener#getWebView returns null!");
				}
				final SpeedTestWebClient jsStateListener = new SpeedTestWebClient(speedTest.getHandler());
				webView.setOnTouchListener(null);
				webView.setWebViewClient(jsStateListener);

				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				webView.clearCache(true);

				speedTest.dispatchPhase(5);

				if (CoreMediator.getConfig().getWebTestConfig() != null
						&& CoreMediator.getConfig().getWebTestConfig().isJavaScriptEnabled())
				{
					webView.getSettings().setJavaScriptEnabled(true);
				}

				// Reset before loading, so onWebsiteEvent advances only on the first load event of
				// this page.
				webLoadCount = 0; // Reset
				webView.loadUrl(speedTest.getTestPageUrl());
			}
		};

		mainHandler.post(webViewRunnable);
	}

	private void destroyTestPage()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (testWebView != null)
				{
					testWebView.destroy();
					testWebView = null;
				}
			}
		});
	}

	/**
	 * Converts the (numeric) message id to a (discrete) ROSpeedTestType.
	 *
	 * @param aMsg the message sent by the speedtest
	 * @return the type of the message (null if does not translate to any type)
	 */
	private static TestType mapMessageToType(int aMsg)
	{
		// Bounds exclude the event ids 100, 200, 300, 310 and 400 themselves. E.g. 150 gives
		// download, 305 gives ping, 403 gives website, and 404 gives null.
		TestType type = null;

		if (100 < aMsg && aMsg < 200)
		{
			type = TestType.ROSTTypeDownload;
		}
		else if (200 < aMsg && aMsg < 300)
		{
			type = TestType.ROSTTypeUpload;
		}
		else if (300 < aMsg && aMsg < 310)
		{
			type = TestType.ROSTTypePing;
		}
		else if (310 < aMsg && aMsg < 400)
		{
			type = TestType.ROSTTypePingHttp;
		}
		else if (400 < aMsg && aMsg <= 403)
		{
			type = TestType.ROSTTypeWebsite;
		}

		return type;
	}

	/**
	 * Called after download is run
	 */
	private void onDownloadEvent()
	{
		runNext();
	}

	/**
	 * Called after upload is run
	 */
	private void onUploadEvent()
	{
		runNext();
	}

	/**
	 * Called after ping is run
	 */
	private void onPingEvent()
	{
		runNext();
	}

	/**
	 * Called after ping over HTTP is run
	 */
	private void onPingHttpEvent()
	{
		runNext();
	}

	/**
	 * Called after WebTest is run
	 */
	private void onWebsiteEvent()
	{
		// A page can report several load events; only the first one advances to the next test.
		if (webLoadCount == 0)
		{
			webLoadCount++;
			runNext();
		}
	}

	private void requestVideoUrl()
	{
		// With a video URL set, message 706 is sent after 1 s; otherwise 705 is sent after 1 s.
		if (speedConfig != null && speedConfig.getVideoUrl() != null && speedConfig.getVideoUrl().length() > 0)
		{
			speedTest.videoUrl = speedConfig.getVideoUrl();
			speedTest.getHandler().sendEmptyMessageDelayed(706, 1000);
		}
		else
		{
			speedTest.getHandler().sendEmptyMessageDelayed(705, 1000);
		}
	}

	private void startVideoTest()
	{
		speedTest.captureEnvPre();
		// Message 700 ends the video after 35 s. Message 704 polls samples every 500 ms, and
		// pollVideo reschedules it each time.
		speedTest.getHandler().sendEmptyMessageDelayed(700, 35000);
		videoTest.startVideo(speedTest.videoUrl, context);
		speedTest.getHandler().sendEmptyMessageDelayed(704, 500);
	}

	private void finishVideo()
	{
		speedTest.captureEnvPost();
		videoTest.endVideo();
		speedTest.setVideoResult(videoTest);

		speedTest.dispatchPhase(8);
		// Drops a still-queued 700 so finishVideo does not run a second time.
		speedTest.getHandler().removeMessages(700);
		runNext();
	}

	/**
	 * Handles the messages sent to from the "queue" of the main loop.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		try
		{
			switch (msg.what)
			{
				case 9999:
				{
					runNext();
					break;
				}
			}
		}
		catch (Exception e)
		{
			 CoreMediator.countException(e);
		}
		// Returning false lets Handler.handleMessage run as well.
		return false;
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock()
	{
		try
		{
			// A previous lock is released first so repeated starts do not hold more than one.
			if (wakeLock != null)
			{
				wakeLock.release();
			}

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				// FULL_WAKE_LOCK is deprecated, hence the suppression. With these flags, it keeps
				// the screen on and wakes the device on acquire.
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "AutoSpeedTest Wakelock");
				wakeLock.acquire();
			}
		}
		catch (Exception ex)
		{
			 CoreMediator.countException(ex);
		}
	}

	private void releaseWakeLock()
	{
		try
		{
			if (wakeLock != null)
			{
				wakeLock.release();
			}

			wakeLock = null;
		}
		catch (Exception ex)
		{
			 CoreMediator.countException(ex);
		}
	}

	private void pollVideo()
	{
		if(speedTest != null && videoTest != null ) {
			speedTest.getHandler().sendEmptyMessageDelayed(704, 500);
			videoTest.takeSample();
		}
	}

}
