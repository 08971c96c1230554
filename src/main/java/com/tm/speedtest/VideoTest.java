/*
 * Plays a video through MediaPlayer with the sound off and measures load time, play time, stall
 * time and periodic samples, reporting them through the STVideoTestResult getters. startVideo
 * resets the measurement state and starts the player. The player callbacks record when preparation
 * and completion or an error happen, and endVideo stops and releases the player. takeSample is
 * called from outside and fills four parallel arrays. Handler messages 700 and 704 are posted or
 * removed in these callbacks; 700 acts as a delayed timeout.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.tm.android.DeviceServices;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.IClock;
import com.lanberio.util.Logger;

public class VideoTest implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, STVideoTestResult
{
	private MediaPlayer player;
	/**
	 * Capacity of each sample array; takeSample stores nothing past this many calls.
	 */
	private final int maxSamples = 180; // number of buffer status samples
	/**
	 * Doubled in onPrepared, so the 700 message posted there fires 60000 ms later unless it is
	 * removed.
	 */
	private final int loadTimeoutMs = 30000; // 30 seconds
	private final Handler handler;
	Uri videoUri = null;
	private int duration = 0;
	private int position = 0;
	/**
	 * Clock millis: startTime is set by startVideo, loadedTime by onPrepared, and endTime on
	 * completion, error or endVideo. All three start equal, so the time getters return 0 until
	 * later events move them.
	 */
	long startTime;
	long loadedTime;
	long endTime;
	boolean finished;
	private boolean hasStalls;
	String errorMessage;
	private boolean prepared;
	private int[] bufferingSamples;
	private int[] positionSamples;
	private int[] playbackTimeSamples;
	private int[] elapsedSamples;
	private int sampleIndex;
	private int bufferPercent;
	private final IClock clock;

	public enum VideoQuality {
		DEFAULT, MOBILE_HQ, MOBILE_LQ
	}

	public VideoTest(Handler handler)
	{
		super();
		this.clock = DeviceServices.getClock();
		this.startTime = clock.currentTimeMillis();
		this.loadedTime = this.startTime;
		this.endTime = this.startTime;
		this.finished = false;
		this.hasStalls = false;
		this.errorMessage = null;
		this.handler = handler;
		duration = 0;
		prepared = false;
		bufferingSamples = new int[maxSamples];
		positionSamples = new int[maxSamples];
		playbackTimeSamples = new int[maxSamples];
		elapsedSamples = new int[maxSamples];
		sampleIndex = 0;
		bufferPercent = 0;
		Logger.verbose("RO.VideoTest", "VideoTest constructor");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Removes any pending 704 and, only on the first end event, schedules 700 one second
		// later.
		handler.removeMessages(704);

		if (!finished)
		{
			handler.sendEmptyMessageDelayed(700, 1000);

		}
		errorMessage = String.valueOf(what) + "|" + String.valueOf(extra);
		endTime = clock.currentTimeMillis();
		if (mp != null)
		{
			duration = mp.getDuration();
			position = mp.getCurrentPosition();
		}
		// Wall time since load minus media duration; a result within ±1000 ms counts as no stall.
		long local_duration = endTime - loadedTime - duration;

		finished = true;

		// consider 1s difference as no stalling
		if ((local_duration < 1000) && (local_duration > -1000))
		{
			hasStalls = false;
		}
		else
		{
			hasStalls = true;
		}

		Logger.verbose("RO.VideoTest", "VideoTest onError()");
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// after it.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		handler.removeMessages(704);

		if (!finished)
		{
			handler.sendEmptyMessageDelayed(700, 1000);

		}
		endTime = clock.currentTimeMillis();
		duration = mp.getDuration();
		// On completion the whole video has played, so the position is set to the full duration.
		position = duration;
		long local_duration = endTime - loadedTime;

		Logger.verbose("RO.VideoTest", "CompletionTime[ms]: " + local_duration);
		Logger.verbose("RO.Monitor.BackgroundSpeedTest", "VideoTest: CompletionTime[ms]: " + local_duration);

		finished = true;

		// consider 1s difference as no stalling
		local_duration = local_duration - mp.getDuration();
		if ((local_duration < 1000) && (local_duration > -1000))
		{
			Logger.verbose("RO.VideoTest", " videotest no stalls");
			hasStalls = false;
		}
		else
		{
			hasStalls = true;
			Logger.verbose("RO.VideoTest", " videotest with stalls");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		handler.removeMessages(700);

		if (!prepared)
		{
			// prepared is false for the first preparation after startVideo, so a 60 second timeout
			// message 700 is armed; the removal above clears any earlier 700.
			handler.sendEmptyMessageDelayed(700, loadTimeoutMs * 2);
		}

		// Playback time in getPlayTime, getStallTime and the samples is counted from this moment.
		loadedTime = clock.currentTimeMillis();
		long loadingTime = loadedTime - startTime;

		Logger.verbose("RO.VideoTest", "Time to load video[ms]:" + loadingTime);
		Logger.verbose("RO.Monitor.BackgroundSpeedTest", "VideoTest: Time to load video[ms]:" + loadingTime);

		prepared = true;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public int getLoadTime()
	{
		long result;
		// Returns 0 before preparation; the long difference is cast to int.
		if (loadedTime > startTime)
		{
			result = loadedTime - startTime;
		}
		else
			result = 0;

		return ((int) result);
	}

	@Override
	public int getPlayTime()
	{
		long result;
		// Nonzero only once finished is set and endTime has moved past loadedTime.
		if ((endTime > loadedTime) && finished)
		{
			result = endTime - loadedTime;
		}
		else
			result = 0;

		return ((int) result);
	}

	@Override
	public int getStallTime()
	{
		long result;
		if (endTime > loadedTime)
		{
			// Time since load minus the position reached, e.g. 62500 ms elapsed at position 60000
			// gives 2500 ms.
			result = (endTime - loadedTime) - position; // position where the
														// "break" occurred
		}
		else
			result = 0;
		return ((int) result);
	}

	public void endVideo()
	{
		handler.removeMessages(700);
		handler.removeMessages(704);

		// Only the first end records endTime and the final position before stopping, so later
		// calls keep the measured values.
		if (!finished)
		{
			endTime = clock.currentTimeMillis();
			finished = true; // stop measuring
			if (player != null)
			{
				duration = player.getDuration();
				position = player.getCurrentPosition();

				player.stop();
				Logger.verbose("RO.VideoTest", "VideoTest endVideo(): stopped video player");
			}
		}

		if (player != null)
		{
			player.release();
			player = null;
		}

		// Setting both flags stops late callbacks from posting 700 again or arming the load
		// timeout.
		finished = true;
		prepared = true;

		Logger.verbose("RO.VideoTest", "VideoTest endVideo()");
	}

	@Override
	public int getPosition()
	{
		return (position);
	}

	public String startVideo(String url, Context con)
	{
		// Resets timing, flags and samples so one VideoTest can play several videos in a row;
		// position is not reset here.
		this.startTime = clock.currentTimeMillis();
		this.loadedTime = this.startTime;
		this.endTime = this.startTime;
		this.finished = false;
		this.hasStalls = false;
		this.errorMessage = null;
		duration = 0;
		for (int i = 0; i < maxSamples; i++)
		{
			bufferingSamples[i] = 0;
			positionSamples[i] = 0;
			playbackTimeSamples[i] = 0;
			elapsedSamples[i] = 0;
		}
		prepared = false;
		sampleIndex = 0;
		bufferPercent = 0;

		if (player == null)
		{
			try
			{
				videoUri = Uri.parse(url);
				// MediaPlayer.create prepares the player synchronously and returns null on
				// failure, which becomes the returned error message.
				player = MediaPlayer.create(con, videoUri);
				if (player == null)
				{
					errorMessage = "MediaPlayer creation failed for url:" + url;
					// startVideo returns an error text on failure and null once playback has
					// started.
					return errorMessage;
				}
				else
				{
					Logger.verbose("RO.VideoTest", "MediaPlayer created");
					Logger.verbose("RO.VideoTest", url);
				}
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				errorMessage = e.getMessage();
				return errorMessage;
			}
		}
		else
		{
			// A reused player is reset, then given the new source and prepared synchronously.
			player.reset();
			try
			{
				videoUri = Uri.parse(url);
				player.setDataSource(con, videoUri);
				player.prepare();
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				errorMessage = e.getMessage();
				return errorMessage;
			}
		}

		// muted playback
		player.setVolume(0, 0);
		player.setOnPreparedListener(VideoTest.this);
		player.setOnCompletionListener(VideoTest.this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.start();

		Logger.verbose("RO.VideoTest", "video started");
		Logger.verbose("RO.Monitor.BackgroundSpeedTest", "VideoTest: video started");
		return null;
	}

	@Override
	public int getDuration()
	{
		return (duration);
	}

	public void takeSample()
	{
		// Stores the latest buffering percent, the current position, the ms since startTime and
		// the ms since loadedTime; the last is 0 before preparation.
		if (sampleIndex < maxSamples)
		{
			bufferingSamples[sampleIndex] = bufferPercent;
			if (player != null)
			{
				positionSamples[sampleIndex] = player.getCurrentPosition();
			}
			else
			{
				positionSamples[sampleIndex] = 0;
			}
			elapsedSamples[sampleIndex] = (int) (clock.currentTimeMillis() - startTime);
			if (prepared)
			{
				playbackTimeSamples[sampleIndex] = (int) (clock.currentTimeMillis() - loadedTime);

			}
			else
			{
				playbackTimeSamples[sampleIndex] = 0;
			}
		}
		// Increases even when the arrays are full, so sampleIndex counts calls rather than stored
		// entries.
		sampleIndex++;
	}

	@Override
	public int[] getBufferingSamples()
	{
		// Returns the array itself, so callers see later samples and the zeroing done by
		// startVideo.
		return (bufferingSamples);
	}

	@Override
	public int[] getPositionSamples()
	{
		return (positionSamples);
	}

	@Override
	public int[] getPlaybackTimeSamples()
	{
		return (playbackTimeSamples);
	}

	@Override
	public int[] getElapsedSamples()
	{
		return (elapsedSamples);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Latest percent reported by the player; takeSample reads it.
		bufferPercent = percent;
	}

}
