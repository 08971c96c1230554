/*
 * Measures download or upload throughput with two worker tasks, each filling its own SampleBuffer
 * with timed blocks, while a separate collector thread turns those blocks into speed buckets.
 * startDownload or startUpload resets all state, starts the collector loop and then launches the
 * two task threads. The loop waits on a queue for rising progress percentages and handles each one
 * by building and storing a bucket, recording a device traffic snapshot and posting progress and
 * recent speed to the Handler. An end marker, from signalStop or from the last task to finish, or
 * a timeout check ends the run: completion messages are posted and the workers are cancelled.
 * Afterwards the speed getters and appendReport read the stored buckets and samples.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DateUtil;
import com.lanberio.util.GTable;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeedCollector {
	
	/**
	 * Upload task i posts to the address plus paths[i % 2], so the two upload threads use
	 * different paths; downloads do not use these.
	 */
	private static final String[] paths = { "/testfolder/ds3jhgs7_01.php", "/testfolder/ds3jhgs7_02.php" };
	/**
	 * Compared with equals in runLoop; checkProgress only queues percentages from 1 to 100, so
	 * those never match it.
	 */
	private static final Integer endMarker = -999;
	
	/**
	 * Uses the target passed to the start method, not the bytes transferred; the shift divides by
	 * 1,048,576, so 10,485,760 gives 10 and anything under one MiB gives 0.
	 */
	public int getTotalMegabytes() {
		return totalBytes >> 20;
	}
	
	/**
	 * The sample time after which a run stops, as checkProgress and computePercent use it.
	 */
	public int getMaxDurationSec() {
		return 10;
	}

	public int getMinSamples() {
		return 10;
	}

	private final Handler handler;
	private boolean download;
	private String threadName;
	private final SampleBuffer[] buffers;
	private final SpeedTestTask[] tasks;
	private final Thread[] threads;
	private int[] errorCodes;
	private String[] errorMessages;
	private long[] byteCounts;
	private long[] timeStamps;
	/**
	 * Count of filled slots in timeStamps and byteCounts; it stops at their length of 128, and
	 * later samples are dropped.
	 */
	private int sampleCount;
	private Bucket[] buckets;
	/**
	 * Count of stored buckets, also passed as the end index to the speed sums.
	 */
	int bucketCount;
	/**
	 * Carries progress percentages and the end marker to the collector loop; capacity 100.
	 */
	private final ArrayBlockingQueue<Integer> queue;
	/**
	 * Wall-clock start, written into the report; startElapsed is the monotonic start used for the
	 * 20 second limit.
	 */
	private long startTime;
	private long startElapsed;
	String server;
	/**
	 * Tasks still running; reset sets it to 2 and onTaskDone decrements it under the instance
	 * lock.
	 */
	private int activeThreads;
	/**
	 * Target byte count for the run; getTotalBytes() is the separate sum the buffers actually
	 * recorded.
	 */
	private int totalBytes;
	private int lastProgress;
	/**
	 * End time of the last bucket with a positive span, or the first sample time before that; 0
	 * means not yet set.
	 */
	private long windowStart;
	private long firstSampleTime;
	private boolean running;
	/**
	 * Set only by startUpload, true on Wi-Fi; live upload speed then uses a 750 ms duration floor.
	 */
	private boolean useShortWindow;
	
	private final Comparator<Bucket> bucketOrder = new Comparator() {
	    // sorts by speed, fastest first, nulls last
		@Override
		public int compare(Object o1, Object o2) {
			return compareBuckets((Bucket) o1, (Bucket) o2);
		}

		// Returns -1 when b1 goes first (b1 faster or b2 null), 1 when b1 is null or slower, 0 for
		// equal speeds or two nulls.
		public int compareBuckets(Bucket b1, Bucket b2) {
	        int result = -1;

	        if (b1 == null && b2 == null) {
	            result = 0;
	        } else if (b1 == null) {
	            result = 1;
	        } else if (b2 == null) {
	            // do nothing, keep current result
	        } else if (b2.speed == b1.speed) {
	            result = 0;
	        } else if (b1.speed > b2.speed) {
	            // do nothing, keep current result
	        } else {
	            result = 1;
	        }

	        return result;
	    }
	};

	public SpeedCollector(Handler handler, boolean download) {
		super();
		this.handler = handler;
		this.download = download;
		// Used only as the log tag.
		this.threadName = download ? "RO.STCollectorDL" : "RO.STCollectorUL";
		this.buffers = new SampleBuffer[2];
		this.tasks = new SpeedTestTask[2];
		this.threads = new Thread[2];
		this.errorCodes = new int[2];
		this.errorMessages = new String[2];
		// These 128 slots bound the traffic samples and the buckets of one run.
		this.byteCounts = new long[128];
		this.timeStamps = new long[128];
		this.buckets = new Bucket[128];
		queue = new ArrayBlockingQueue(100);
	}

	public void startDownload(String server, int bytes) {

		startTime = System.currentTimeMillis();
		startElapsed = SystemClock.elapsedRealtime();
		
		this.server = server;
		// reset replaces the buffers, so it must run before the tasks below are built with
		// buffers[i]; it also clears the queue before polling starts.
		reset();
		ensureRunning();
		totalBytes = bytes;

		for (int i = 0; i < 2; i++) {
			tasks[i] = new DownloadTask(this, buffers[i], server);
			threads[i] = new Thread(tasks[i]);
		}

		for (int i = 0; i < 2; i++) {
			threads[i].start();
		}
	}

	public void startUpload(String address, int bytes) {

		Logger.verbose(threadName, "upload");
		startTime = System.currentTimeMillis();
		startElapsed = SystemClock.elapsedRealtime();
		// Read before reset, which does not touch this flag.
		useShortWindow = NetworkTools.isWifiConnected();
		reset();
		ensureRunning();
		totalBytes = bytes;

		for (int i = 0; i < 2; i++) {
			String server = address + paths[i % 2];
			tasks[i] = new UploadTask(this, buffers[i], server);
			threads[i] = new Thread(tasks[i]);
		}

		for (int i = 0; i < 2; i++) {
			threads[i].start();
		}
	}
	
	public void signalStop() {
		try {
			// put blocks while the queue is full; an interruption is swallowed and no marker is
			// queued.
			queue.put(endMarker);
		} catch (Exception e) {
		}
	}

	private void cleanUp() {

		Logger.warning(threadName, "cleanUp()");
		// Each task is cancelled before its thread is interrupted, and slots are nulled so a later
		// call skips them.
		for (int i = 0; i < 2; i++) {
			if (tasks[i] != null) {
				Logger.warning(threadName, "interrupt task " + i);
				tasks[i].cancel();
				tasks[i] = null;
			}
			if (threads[i] != null) {
				try {
					Logger.warning(threadName, "interrupt thread " + i);
					threads[i].interrupt();
					threads[i] = null;
				} catch (Exception e) {
				}
			}
		}
	}

	public void onTaskDone(int error, String errorMessage) {
		// The first positive code is written into every slot still at 0, so with two slots it
		// fills both and later errors change nothing; zero or negative codes are ignored.
		if (error > 0) {
			for (int i = 0; i < 2; i++) {
				if (errorCodes[i] == 0) {
					errorCodes[i] = error;
					errorMessages[i] = errorMessage;
				}
			}
		}
		final boolean last;
		// The lock makes the decrement and test one step, so the call that reaches zero queues the
		// marker.
		synchronized (this) {
			activeThreads--;
			last = activeThreads <= 0;
		}
		if (last) {
			try {
				queue.put(endMarker);
			} catch (Exception e) {
			}
		}
	}

	private void reset() {

		for (int i = 0; i < 2; i++) {
			// New buffers also start with readIndex, totals and first and last times at zero.
			this.buffers[i] = new SampleBuffer(2048);
		}

		Arrays.fill(timeStamps, 0);
		Arrays.fill(byteCounts, 0);
		Arrays.fill(buckets, null);
		Arrays.fill(errorCodes, 0);
		Arrays.fill(errorMessages, null);
		sampleCount = 0;
		bucketCount = 0;
		activeThreads = 2;
		lastProgress = 0;
		windowStart = 0;
		// Otherwise getFirstSampleTime would return the cached time of the previous run.
		firstSampleTime = 0;

		// Drops percentages or end markers left over from a previous run.
		queue.clear();
	}
	
	private int computePercent(int duration, int bytes) {
		// Takes the larger of sample time against 10,000 ms and bytes against the target: 2,500 ms
		// and 3 MB of 10 MB give max(25, 30) = 30. With a zero target, positive bytes give
		// Infinity, cast to Integer.MAX_VALUE and capped to 100.
		duration = Math.max((int) (duration * 100.0 / 10000), (int) (bytes * 100.0 / totalBytes));
		duration = Math.min(100, duration);
		duration = Math.min(100, duration);
		return duration;
	}

	public boolean checkProgress() {

		int duration = getDurationMs();
		int bytes = getTotalBytes();
		int progress = computePercent(duration, bytes);
		
		// Only rising values are queued, so each percentage triggers at most one bucket.
		if (progress > lastProgress) {
			lastProgress = progress;
			try {
				// offer does not block; a value is dropped when the queue is full.
				queue.offer(progress);
			} catch (Exception e) {
			}
		}

		// Done after 10,000 ms of sample time or once the target bytes are reached.
		return (duration >= 10000) || (bytes >= totalBytes);
	}

	public int getTotalBytes() {

		int totalBytes = 0;

		for (int i = 0; i < 2; i++) {
			totalBytes += buffers[i].totalBytes;
		}

		return totalBytes;
	}

	public int getDurationMs() {
		// Both times are 0 until a buffer has a record, giving 0.
		final long firstTime = getFirstSampleTime();
		final long lastTime = getLastSampleTime();
		final long duration = (lastTime - firstTime);
		return (int) duration;
	}

	public int getErrorCode() {
		int errorCode = 0;
		for (int code : errorCodes) {
			// The largest code wins; 0 when none was recorded.
			errorCode = Math.max(errorCode, code);
		}
		return errorCode;
	}

	public String getErrorMessage() {
		String errorMessage = null;
		for (String str : errorMessages) {
			// A null slot keeps the previous message, so the result is the last non-null one in
			// slot order.
			str = str != null ? str : errorMessage;
			errorMessage = str;
		}
		return errorMessage != null ? errorMessage : "";
	}

	public void addSample(long timeMs, long bytes) {
		if (sampleCount >= 0 && sampleCount < timeStamps.length) {
			timeStamps[sampleCount] = timeMs;
			byteCounts[sampleCount] = bytes;
			sampleCount++;
		}
	}
	
	public void setSample(int ix, long timeMs, long bytes) {
		if (ix >= 0 && ix < byteCounts.length) {
			// A slot counts as filled once its byte count is nonzero, so repeat calls for an index
			// are ignored; sampleCount grows to cover ix even if earlier slots stay empty.
			if (byteCounts[ix] == 0) {
				timeStamps[ix] = timeMs;
				byteCounts[ix] = bytes;
				sampleCount = Math.max(sampleCount, ix + 1);
			}
		}
	}

	private long getFirstSampleTime() {
		// Cached only when positive, so the buffers are rescanned until one has a record.
		if (firstSampleTime > 0) {
			return firstSampleTime;
		}
		long newTime = 0;
		for (int i = 0; i < 2; i++) {
			final long time = buffers[i].firstTime;
			if (time > 0 && (newTime == 0 || time < newTime)) {
				newTime = time;
			}
		}
		firstSampleTime = newTime;
		return newTime;
	}

	private long getLastSampleTime() {
		long newTime = 0;
		for (int i = 0; i < 2; i++) {
			final long time = buffers[i].lastTime;
			if (time > 0 && (newTime == 0 || time > newTime)) {
				newTime = time;
			}
		}
		return newTime;
	}

	private Bucket buildBucket() {
		
		// Each bucket spans at least this many ms past windowStart.
		final int minInterval = 100;		
		
		if (windowStart == 0) {
			windowStart = getFirstSampleTime();
		}
		
		// latest end time among the first blocks of each buffer ending at least minInterval after the window start
		long endTime = 0;
		for (int i = 0; i < 2; i++) {
			final SampleBuffer buffer = buffers[i];
			final long nextAfterStart = findFirstAtOrAfter(buffer, windowStart, minInterval);
			// A buffer with no such block returns 0, which never lowers endTime, so endTime is the
			// largest candidate.
			if (endTime == 0) {
				endTime = nextAfterStart;
			}
			if (nextAfterStart > endTime) {
				endTime = nextAfterStart;
			}
		}
		
		// no matching block in any buffer
		if (endTime <= 0) {
			return null;
		}
		
		// collect the bytes read and time between in all blocks completed up to end time
		int totalBytes = 0;
		// Example: windowStart 1000, buffer 0 ends at 1050 and 1120, buffer 1 at 1090 and 1200;
		// candidates are 1120 and 1200, endTime 1200, all four blocks are consumed and the bucket
		// spans 200 ms.
		for (int i = 0; i < 2; i++) {
			final SampleBuffer buffer = buffers[i];
			final int count = buffer.count;
			while (buffer.readIndex < count) {
				final long blockEnd = buffer.endTimes[buffer.readIndex];
				if (blockEnd <= endTime) {
					totalBytes += buffer.sizes[buffer.readIndex];
					// Advancing readIndex keeps a block from being counted in two buckets.
					buffer.readIndex++;
				} else {
					break;
				}
			}
		}

		final int timeSpan = (int) (endTime - windowStart);
		final Bucket bucket = new Bucket();
		bucket.durationMs = timeSpan;
		bucket.bytes = totalBytes;
		// with a zero time span the speed stays 0 and the window does not move
		if (timeSpan > 0) {
			bucket.computeSpeed();
			windowStart = endTime;
		}
		return bucket;
	}
	
	public int getOverallSpeed() {
		return sumSpeedRange(buckets, 0, bucketCount);
	}
	
	public int getTrimmedSpeed() {
		// Example: 20 buckets give skip 2 and count 10; with the inclusive end, sorted indices 2
		// to 12 are summed, dropping the two fastest.
		final int skip = (int) (bucketCount * 0.1);
		final int count = (int) (bucketCount * 0.5);
		final Bucket[] temp = new Bucket[bucketCount];
		System.arraycopy(buckets, 0, temp, 0, bucketCount);
		Arrays.sort(temp, bucketOrder);
		return sumSpeedRange(temp, skip, skip + count);
	}

	private static int sumSpeedRange(Bucket[] temp, int rangeStart, int rangeEnd) {
		
		final int rangeMin = Math.max(0, rangeStart);
		// The end index is inclusive and clamped to the last slot; when rangeEnd is bucketCount
		// that slot is null unless the array is full, so it adds nothing.
		final int rangeMax = Math.min(temp.length-1, rangeEnd);
		
		int blockSpan = 0;
		int blockSize = 0;
		for (int i = rangeMin; i <= rangeMax; i++) {
			final Bucket bkt = temp[i];
			if (bkt != null) {
				blockSpan += bkt.durationMs;
				blockSize += bkt.bytes;
			}
		}
		
		// average speed in kbit/s: bits divided by time in ms
		return (blockSpan > 0) ? (int) (8.0 * blockSize / blockSpan) : 0;
	}

	// like sumSpeedRange, but with the duration raised to at least minDuration
	private static int sumSpeedRangeMinDuration(Bucket[] temp, int rangeStart, int rangeEnd, int minDuration) {
		
		final int rangeMin = Math.max(0, rangeStart);
		final int rangeMax = Math.min(temp.length-1, rangeEnd);
		
		int blockSpan = 0;
		int blockSize = 0;
		for (int i = rangeMin; i <= rangeMax; i++) {
			final Bucket bkt = temp[i];
			if (bkt != null) {
				blockSpan += bkt.durationMs;
				blockSize += bkt.bytes;
			}
		}
		
		// Example: 300 ms and 30,000 bytes give 8 × 30,000 / 750 = 320 instead of 800.
		blockSpan = Math.max(blockSpan, minDuration);
		
		// average speed in kbit/s: bits divided by time in ms
		return (blockSpan > 0) ? (int) (8.0 * blockSize / blockSpan) : 0;
	}

	public int getSpeedWithOffset() {
		return sumSpeedWithOffsets(buckets, byteCounts, 0, bucketCount);
	}

	private static int sumSpeedWithOffsets(Bucket[] temp, long[] byteCounts, int rangeStart, int rangeEnd) {
		
		final int rangeMin = Math.max(0, rangeStart);
		final int rangeMax = Math.min(temp.length-1, rangeEnd);
		
		int blockSpan = 0;
		int blockSize = 0;
		// Bucket i is paired with the traffic delta ending at sample i + 5; appendReport likewise
		// treats samples 0 to 4 as four leading rows before the buckets.
		final int offset = 5;
		for (int i = rangeMin; i <= rangeMax; i++) {
			final Bucket bkt = temp[i];
			final int thisIx = i + offset;
			if (bkt == null || thisIx <= 0 || thisIx >= byteCounts.length) {
				continue;
			}
			final int lastIx = thisIx - 1;
			blockSpan += bkt.durationMs;
			// The bytes come from traffic counter deltas, not from the bucket; only the duration
			// is the bucket's.
			blockSize += (byteCounts[thisIx] - byteCounts[lastIx]);
		}

		// average speed in kbit/s: bits divided by time in ms
		return (blockSpan > 0) ? (int) (8.0 * blockSize / blockSpan) : 0;
	}
	
	private static long findFirstAtOrAfter(SampleBuffer buffer, long after, int minInterval) {
		final int count = buffer.count;
		for (int i = buffer.readIndex; i < count; i++) {
			// Only blocks from readIndex on are scanned, so consumed blocks are never reused; 0
			// means none qualifies.
			final int interval = (int) (buffer.endTimes[i] - after);
			if (interval >= minInterval) {
				return buffer.endTimes[i];
			}
		}
		return 0;
	}

	void onDone() {
		Logger.warning(threadName, "done()");
		// Download and upload use separate codes; completion is sent before the progress code,
		// then the workers are stopped.
		final int completeMessage = download ? 803 : 903;
		handler.sendEmptyMessage(completeMessage);
		final int progressMessage = download ? 800 : 900;
		handler.sendEmptyMessage(progressMessage);
		cleanUp();
	}

	void publishBucket(int progress) {
		
		final Bucket bucket = buildBucket();
		if (bucket == null) {
			return;
		}
		
		// Each published bucket records one snapshot of device-wide traffic counters, giving the
		// sample series that appendReport and getSpeedWithOffset read.
		if (sampleCount >= 0 && sampleCount < timeStamps.length) {
			final long timeStamp = SystemClock.elapsedRealtime();
			timeStamps[sampleCount] = timeStamp;
			if (download) {
				byteCounts[sampleCount] = TrafficStats.getTotalRxBytes();
			} else {
				byteCounts[sampleCount] = TrafficStats.getTotalTxBytes();
			}
			sampleCount++;
		}
		
		if (bucketCount >= 0 && bucketCount < buckets.length) {
			buckets[bucketCount] = bucket;
			bucketCount++;
		}
		
		// speed over the last 15 buckets
		final int progressMessage = download ? 802 : 902;
		// Sums the last 15 buckets: with 20 stored that is indices 5 to 19; with fewer than 15 it
		// starts at 0.
		final int speedInMbps = (download || !useShortWindow) ? sumSpeedRange(buckets, bucketCount - 15, bucketCount) : sumSpeedRangeMinDuration(buckets, bucketCount - 15, bucketCount, 750);
		final int[] results = new int[] {progress, speedInMbps};
		handler.obtainMessage(progressMessage, results).sendToTarget();
	}

	void runLoop() {

		Thread me = Thread.currentThread();
		Integer progress = 0;

		while (running && !me.isInterrupted()) {
			try {
				// Returns null after one second without a value, which triggers the stop checks
				// below.
				progress = queue.poll(1000, TimeUnit.MILLISECONDS);
				
				if (progress == null) {
					int elapsed = (int) (SystemClock.elapsedRealtime() - startElapsed);
					// checkProgress may also queue a new percentage, picked up by the next poll;
					// the 20,000 ms limit is wall time since the start method.
					boolean stop = checkProgress() || (elapsed > 20000);
					if (stop) {
						progress = endMarker;
					}
				}
				
				if (endMarker.equals(progress)) {
					onDone();
					break;
				}
				
				if (progress != null) {
					publishBucket(progress);
				}

			} catch (Exception e) {
				// keep polling
			}
		}

		// Cleared so ensureRunning can start a new loop for a later run.
		running = false;
	}
	
	private void ensureRunning() {
		
		// only one collector loop at a time
		if (running) {
			return;
		}
		
		Thread t = new Thread(new Runnable() {
		    @Override
		    public void run() {
		        runLoop();
		    }
		});
		
		// Set before start so runLoop sees true on its first check instead of exiting at once.
		running = true;
		t.start();
	}

	private void appendStats(StringBuilder buffer) {
		
		// Writes the stream count, overall duration and bytes, then per buffer its first and last
		// time, record count, summed duration and bytes.
		buffer.append("mul{").append(2).append("#").append(getDurationMs()).append("#").append(getTotalBytes());
		for (int i = 0; i < 2; i++) {
			buffer.append("|").append(buffers[i].firstTime).append("#").append(buffers[i].lastTime).append("#").append(buffers[i].count).append("#").append(buffers[i].totalDuration).append("#").append(buffers[i].totalBytes);
		}
		buffer.append("}");
	}
	
	public void appendReport(StringBuilder sb) {
		
		appendStats(sb);
		
		// Written as the constant BUF requested value of every row: 128 KiB for download, 1 KiB
		// for upload.
		final int bufferSize = download ? 128 * 1024 : 1024;
		ByteArrayOutputStream bufferTime = null;
		ByteArrayOutputStream bufferBuf = null;
		ByteArrayOutputStream bufferApi = null;
		ByteArrayOutputStream bufferReq = null;
		DataOutputStream dosTime = null;
		DataOutputStream dosBuf = null;
		DataOutputStream dosApi = null;
		DataOutputStream dosReq = null;

		try {
			
			String tableName = download ? "TableDL" : "TableUL";
			// Four leading rows from samples 0 to 4, one per bucket, and two trailing rows for
			// upload.
			int rowCount = bucketCount + 4;
			if (!download) {
				rowCount += 2;
			}

			sb.append("dt{");
			sb.append(DateUtil.formatTimestamp(startTime));
			sb.append("}");
			
			bufferTime = new ByteArrayOutputStream(rowCount * 2);
			bufferBuf = new ByteArrayOutputStream(rowCount * 4);
			bufferApi = new ByteArrayOutputStream(rowCount * 4);
			bufferReq = new ByteArrayOutputStream(rowCount * 4);
			dosTime = new DataOutputStream(bufferTime);
			dosBuf = new DataOutputStream(bufferBuf);
			dosApi = new DataOutputStream(bufferApi);
			dosReq = new DataOutputStream(bufferReq);

			for (int i = 1; i < 5; i++) {
				// writeShort keeps only the low 16 bits, matching the ui16 column.
				dosTime.writeShort((int) (timeStamps[i] - timeStamps[i - 1]));
				int bytesReceived = (int) (byteCounts[i] - byteCounts[i - 1]);
				dosBuf.writeInt(0);
				dosApi.writeInt(bytesReceived);
				dosReq.writeInt(bufferSize);
			}

			for (int i = 0; i < bucketCount; i++) {
				Bucket block = buckets[i];
				dosTime.writeShort(block.durationMs);
				dosBuf.writeInt(block.bytes);
				int bytesReceived = 0;
				final int bytesIx = i + 5;
				// Rows without a matching sample get 0 received bytes.
				if (bytesIx > 0 && bytesIx < sampleCount) {
					bytesReceived = (int) (byteCounts[bytesIx] - byteCounts[bytesIx-1]);
				}
				dosApi.writeInt(bytesReceived);
				dosReq.writeInt(bufferSize);
			}
			
			if (!download) {
				
				int lastIx = sampleCount - 2;
				// The tail row uses the sample only when it lies past the bucket-era indices;
				// otherwise a zero row keeps the row count fixed.
				if (lastIx > bucketCount && lastIx > 0) {
					dosTime.writeShort((int) (timeStamps[lastIx] - timeStamps[lastIx - 1]));
					dosBuf.writeInt((int) (byteCounts[lastIx] - byteCounts[lastIx - 1]));
					// The API values -1 and -2 mark the two upload tail rows.
					dosApi.writeInt(-1);
					dosReq.writeInt(bufferSize);
				} else {
					dosTime.writeShort(0);
					dosBuf.writeInt(0);
					dosApi.writeInt(-1);
					dosReq.writeInt(bufferSize);
				}	
				
				lastIx = sampleCount - 1;
				if (lastIx > bucketCount && lastIx > 0) {
					dosTime.writeShort((int) (timeStamps[lastIx] - timeStamps[lastIx - 1]));
					dosBuf.writeInt((int) (byteCounts[lastIx] - byteCounts[lastIx - 1]));
					dosApi.writeInt(-2);
					dosReq.writeInt(bufferSize);
				} else {
					dosTime.writeShort(0);
					dosBuf.writeInt(0);
					dosApi.writeInt(-2);
					dosReq.writeInt(bufferSize);
				}	
			}

			dosTime.flush();
			dosBuf.flush();
			dosApi.flush();
			dosReq.flush();

			// Each column is the Base64 of its big-endian stream, without line breaks.
			GTable table = new GTable(tableName, bucketCount);
			table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(bufferTime.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(bufferBuf.toByteArray(), Base64.NO_WRAP));
			table.addColumn("API", "bytes", "i32", Base64.encodeToString(bufferApi.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(bufferReq.toByteArray(), Base64.NO_WRAP));
			table.appendTo(sb);
			
		} catch (Exception e) {

			// Text already appended to sb, such as the stats and dt{} parts, stays in place.
			CoreMediator.countException(e);

		} finally {
			// Close the streams
			if (bufferApi != null) try { bufferApi.close(); } catch(IOException e) {}
			// ByteArrayOutputStream.close has no effect; the DataOutputStream closes below close
			// their wrapped streams again.
			if (bufferBuf != null) try { bufferBuf.close(); } catch(IOException e) {}
			if (bufferReq != null) try { bufferReq.close(); } catch(IOException e) {}
			if (bufferTime != null) try { bufferTime.close(); } catch (IOException e) {}
			if (dosApi != null) try { dosApi.close(); } catch(IOException e) {}
			if (dosBuf != null) try { dosBuf.close(); } catch(IOException e) {}
			if (dosReq != null) try { dosReq.close(); } catch(IOException e) {}
			if (dosTime != null) try { dosTime.close(); } catch (IOException e) {}
		}
	}

	/**
	 * One measurement window; speed is only set when durationMs is positive and is the key the
	 * trimmed sort uses.
	 */
	public class Bucket {
		
		int durationMs;
		int bytes;
		int speed;

		private void computeSpeed() {
			// Bytes × 8 / ms is kbit/s: 25,000 bytes over 200 ms gives 1,000.
			speed = durationMs > 0 ? (int) (8.0 * bytes / durationMs) : 0;
		}
	}

	/**
	 * Growable record of timed blocks for one worker, with running totals; readIndex marks how far
	 * buildBucket has consumed.
	 */
	public class SampleBuffer {

		public SampleBuffer(int size) {
			super();
			this.capacity = size;
			this.startTimes = new long[this.capacity];
			this.endTimes = new long[this.capacity];
			this.sizes = new int[this.capacity];
		}

		public void addRecord(long start, long end, int size) {
			
			// Doubles capacity when full, copying all three arrays so indexes stay aligned.
			if (this.count >= this.capacity) {
				final int newSize = this.capacity * 2;
				
				long[] temp = this.startTimes;
				this.startTimes = new long[newSize];
				System.arraycopy(temp, 0, this.startTimes, 0, temp.length);
				temp = this.endTimes;
				this.endTimes = new long[newSize];
				System.arraycopy(temp, 0, this.endTimes, 0, temp.length);
				int[] temp2 = this.sizes;
				this.sizes = new int[newSize];
				System.arraycopy(temp2, 0, this.sizes, 0, temp2.length);
				
				this.capacity = newSize;
			}
			
			this.startTimes[this.count] = start;
			this.endTimes[this.count] = end;
			this.sizes[this.count] = size;
			this.totalBytes += size;
			this.totalDuration += end - start;
			// firstTime is taken from the first record's start; lastTime always follows the latest
			// end.
			if (this.firstTime == 0) {
				this.firstTime = start;
			}
			this.lastTime = end;
			this.count++;
		}

		long[] startTimes;
		long[] endTimes;
		int[] sizes;
		int count;
		int capacity;
		int readIndex;
		int totalBytes;
		int totalDuration;
		long firstTime;
		long lastTime;
	}
}
