/*
 * Returns per-uid received and sent byte counts. On every API level except 18 it asks TrafficStats
 * directly. On API 18 it reads /proc/uid_stat/<uid>/tcp_rcv and tcp_snd through file channels kept
 * open in static maps, and it caches one full read per time value, so several uids queried with
 * the same time share one snapshot. A uid with no entry in the snapshot yields -1.
 */
package com.tm.monitoring;

import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class UidTrafficStats {

	/**
	 * Time value of the last rx snapshot; a call with a different time re-reads every counter.
	 */
	private static long rxSnapshotTime = 0;
	private static SparseArray<Long> rxCache;
	/**
	 * Open tcp_rcv channels keyed by uid, replaced together with txChannels by openChannels.
	 */
	private static SparseArray<FileChannel> rxChannels;

	private static long txSnapshotTime = 0;
	private static SparseArray<Long> txCache;
	private static SparseArray<FileChannel> txChannels;

	public static Long getRxBytes(int uid) {
		return getRxBytes(uid, System.currentTimeMillis());
	}

	/**
	 * Example: getRxBytes(1000, t) then getRxBytes(1001, t) read the files once, and a third call
	 * with t+1 reads them all again. The overload without a time passes currentTimeMillis, so it
	 * re-reads unless two calls fall in the same millisecond.
	 */
	public static Long getRxBytes(int uid, long time) {
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return Long.valueOf(TrafficStats.getUidRxBytes(uid));
		} else {
			if (rxSnapshotTime != time) {
				rxCache = readRxCounters();
				rxSnapshotTime = time;
			} else if (rxCache == null) {
				rxSnapshotTime = time;
			}
			if (rxCache != null) {
				return rxCache.get(uid, -1L);
			} else {
				return -1L;
			}
		}
	}

	public static Long getTxBytes(int uid) {
		return getTxBytes(uid, System.currentTimeMillis());
	}

	public static Long getTxBytes(int uid, long time) {
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return Long.valueOf(TrafficStats.getUidTxBytes(uid));
		} else {
			if (txSnapshotTime != time) {
				txCache = readTxCounters();
				txSnapshotTime = time;
			} else if (txCache == null) {
				txSnapshotTime = time;
			}
			if (txCache != null) {
				return txCache.get(uid, -1L);
			} else {
				return -1L;
			}
		}
	}

	public static void openChannels() {
		SparseArray<FileChannel> streams1 = null;
		SparseArray<FileChannel> streams2 = null;
		// Each directory entry name is parsed as the uid. An entry whose name doesn't parse or
		// whose files can't be opened is counted and skipped, though a tcp_rcv channel opened
		// before a failing tcp_snd stays in the rx map.
		String[] files = new File("/proc/uid_stat/").list();
		if (files != null) {

			streams1 = new SparseArray<FileChannel>(files.length);
			streams2 = new SparseArray<FileChannel>(files.length);

			for (int ii = 0; ii < files.length; ii++) {
				File dirs = new File("/proc/uid_stat/" + files[ii]);
				try {
					FileChannel fsIn = new FileInputStream(new File(dirs,
							"tcp_rcv")).getChannel();
					streams1.append(Integer.parseInt(files[ii]), fsIn);
					FileChannel fs = new FileInputStream(new File(dirs,
							"tcp_snd")).getChannel();
					streams2.append(Integer.parseInt(files[ii]), fs);
				} catch (Exception e) {
					CoreMediator.countException(e);
				}
			}
		}
		// The old channels are closed only after the new ones are open, and a missing directory
		// leaves both maps null.
		closeChannels();
		rxChannels = streams1;
		txChannels = streams2;
	}

	/**
	 * Each map is detached from its field before its channels are closed, and a failing close is
	 * counted while the remaining channels still close.
	 */
	public static void closeChannels() {
		SparseArray<FileChannel> streams = rxChannels;
		rxChannels = null;
		if (streams != null) {
			for (int ii = 0; ii < streams.size(); ii++) {
				try {
					FileChannel stream = streams.valueAt(ii);
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
					CoreMediator.countException(e);
				}
			}
		}
		streams = txChannels;
		txChannels = null;
		if (streams != null) {
			for (int ii = 0; ii < streams.size(); ii++) {
				FileChannel stream = streams.valueAt(ii);
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						CoreMediator.countException(e);
					}
				}
			}
		}
	}

	/**
	 * Channels stay open between snapshots, so each one is rewound and its file read again.
	 * Opening happens lazily here and also reopens the tx channels. A uid whose read throws
	 * IOException is left out, so getRxBytes returns -1 for it.
	 */
	private static SparseArray<Long> readRxCounters() {
		ByteBuffer buffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> counts = new SparseArray<Long>();
		if (rxChannels == null || rxChannels.size() == 0) {
			openChannels();
		}
		SparseArray<FileChannel> streams = rxChannels;
		if (streams != null) {
			for (int ii = 0; ii < streams.size(); ii++) {
				FileChannel stream;
				try {
					stream = streams.valueAt(ii);
					if (stream != null && stream.isOpen()) {
						stream.position(0);
						// The string stops one byte short of what was read, which drops the final
						// byte. The 20-byte buffer bounds how much is read, and it is cleared
						// before it is reused for the next uid.
						int n = stream.read(buffer);
						String receivedBytes = new String(buffer.array(), 0,
								n - 1);
						Long longs = Long.parseLong(receivedBytes);
						((Buffer) buffer).clear();
						counts.put(streams.keyAt(ii), longs);
					}
				} catch (IOException e) {
					CoreMediator.countException(e);
				}
			}
		}
		return counts;
	}

	/**
	 * Same steps as readRxCounters, on the tcp_snd channels.
	 */
	private static SparseArray<Long> readTxCounters() {
		ByteBuffer buffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> counts = new SparseArray<Long>();
		if (txChannels == null || txChannels.size() == 0) {
			openChannels();
		}
		SparseArray<FileChannel> streams = txChannels;
		if (streams != null) {
			for (int ii = 0; ii < streams.size(); ii++) {
				FileChannel stream;
				try {
					stream = streams.valueAt(ii);
					if (stream != null && stream.isOpen()) {
						stream.position(0);
						int n = stream.read(buffer);
						String receivedBytes = new String(buffer.array(), 0,
								n - 1);
						Long valueOf = Long.parseLong(receivedBytes);
						((Buffer) buffer).clear();
						counts.put(streams.keyAt(ii), valueOf);
					}
				} catch (IOException e) {
					CoreMediator.countException(e);
				}
			}
		}
		return counts;
	}

}
