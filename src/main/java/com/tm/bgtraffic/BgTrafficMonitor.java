package com.tm.bgtraffic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;

import com.tm.android.DeviceServices;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.signal.SignalInfo;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IClock;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.tm.wifi.WifiMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Samples the total traffic counters, groups the samples into blocks through BlockCollector and
 * reports them under tag BGT. Also sends peak speeds to the BackgroundSpeedListener.
 */
public class BgTrafficMonitor implements Handler.Callback, TMMessage, ROSignalStrengthEvaluatedChangedListener{


	List<BackgroundTrafficCollector> samples = null;
	private final IClock clock = DeviceServices.getClock();

	// sampling frequency control
	private final static int SAMPLE_LENGTH_SECONDS = 30;

	private final BlockCollector blockCollector = new BlockCollector();

	// cell context and counters for signal tracking 
	private CellLocation cellLocation = null;
	private String networkCode = "";
	private boolean roaming = false;
	protected int mode = 0;
	private int sampleCounter = 0;
	private int idleCounter = 0;

	/** flag to switch off the collection */
	public boolean collecting = true;

	// real traffic data
	private long lastRxBytes = 0;
	private long lastTxBytes = 0;

	// last evaluated signal information
	protected CharSequence label = null;
	protected long labelTime = 0;

	private final String versionTag = "version{11}";
	private final Handler handler;
	
	RunningAppsMonitor runningAppsMonitor;
	private Boolean wifiEnabled;

	public BgTrafficMonitor()
	{
		handler = new Handler(this);
		runningAppsMonitor =  new RunningAppsMonitor();
		ActivityManager activityManager = (ActivityManager) CoreMediator.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		runningAppsMonitor.refreshRunningApps(activityManager);
		wifiEnabled = null;
	}

	@Override
	public void onSignalStrengthEvaluatedChanged(final SignalInfo signalInfo) {
		try
		{			
			label = signalInfo.toReportString();
			labelTime = this.clock.currentTimeMillis();
		}
		catch (Exception ex)
		{
			CoreMediator.countException(ex);
		}		
	}
	
	public void setWifiEnabled(Boolean isEnabled){
		wifiEnabled = isEnabled;
	}
	
	public static boolean isMonitoringEnabled(){
		return CoreMediator.getConfig().isBackgroundTrafficEnabled();
	}



	public void setCellContext(CellLocation cellLocation, String operator, boolean roaming)
	{
		this.cellLocation = cellLocation;
		this.networkCode = operator;
		this.roaming = roaming;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void resetCounters() {
		sampleCounter = 0;
		idleCounter  = 0;		
	}

	/** The monitoring components are starting. */
	public void start()
	{
		if(isMonitoringEnabled())
		{
			collecting = false;
			sampleCounter = 0;
			idleCounter  = 0;
			CoreMediator.getInstance().getObserver().addListener(this);
		}
		ActivityManager activityManager = (ActivityManager) CoreMediator.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		runningAppsMonitor.refreshRunningApps(activityManager);
	}


	/** The monitoring components are stopping. */
	public void stop()
	{
		try
		{
			// turn off sampler and listener
			collecting = true;

			// stop listening to signal strength updates
			CoreMediator.getInstance().getObserver().removeListener(this);
			
			// Now, stopping all samplers, build blocks and append to outgoing report
			flushBlocks(20);//block size

		} catch(Exception ex)
		{
			// catch exceptions!
			Logger.logException("RO.BackgroundTraffic", ex);
			CoreMediator.countException(ex);
		}
	}
	@Override
	public String getTag() {
		return "BGT";
	}

	@Override
	public String getVersion() {
		return versionTag;
	}


	@Override
	public CallBack getCallBack() {
		return null;
	}

	private void appendBlock(StringBuilder rsb, TrafficBlock s, PackageManager manager)
	{
		// block start
		rsb.append("e{");
		// <1> timestamp, 
		rsb.append(DateUtil.formatTimestamp(s.startTime));
		rsb.append("|");

		// <2>  duration in ms
		rsb.append(s.durationMs);
		rsb.append("|");

		// <3>  real traffic in KB
		rsb.append(String.valueOf(s.rxKb));
		rsb.append("|");

		// <4> real traffic out KB
		rsb.append(String.valueOf(s.txKb));
		rsb.append("|");

		// <5>  real bits per second in
		rsb.append(String.valueOf(s.rxBps));
		rsb.append("|");

		// <6> real bits per second out
		rsb.append(String.valueOf(s.txBps));
		rsb.append("|");

		// <7>  cell information
		rsb.append(s.cell);
		rsb.append("|");

		// <8> network operator
		rsb.append(s.operator);
		rsb.append("|");

		// <9> roaming flag
		if (s.roaming)
		{
			rsb.append("1");
		} else
		{
			rsb.append("0");
		}
		rsb.append("|");

		// <10> mode and mobile network flag
		rsb.append(s.mode + "|");
		// mode, then whether the mobile network was active
		rsb.append(s.mobileActive ? "1" : "0");		
		// app related info: package name, importance, app traffic KB in/out,
		// app bits per second in/out, highest speeds of the block
		if (s.topUid > -1)
		{// append the process information
			rsb.append("|");
			rsb.append(NetworkTools.getPackageNameForUid(manager, s.topUid));
			rsb.append("|");
			rsb.append(NetworkTools.toRatCode(s.topImportance));
			rsb.append("|");
			rsb.append(s.appRxKb);
			rsb.append("|");
			rsb.append(s.appTxKb);
			rsb.append("|");
			rsb.append(s.appRxBps);
			rsb.append("|");
			rsb.append(s.appTxBps);
			
			Integer[] speeds = s.getRecentSpeeds();
			if (speeds != null)
			{
				// The loop stops before the last of the five entries, so at most four speeds are
				// written. It ends at the first zero.
				for (int i = 0; i < speeds.length - 1; i++)
				{
					if (speeds[i] > 0)
					{
						rsb.append("|" + speeds[i]);
					} else
					{
						break;
					}
				}
			}
		}

		// sampler end, block end
		rsb.append("}");

		// label data if not null
		if (s.label != null)
		{
			// append duration for the signal information if there is some or if it's still the 
			// old one from the last sampler run
			long duration = s.startTime - s.labelTime;
			if (duration != 0)
				rsb.append("sigt{" + (duration / 1000) + "}");//sigt = signal_time

			// now the label if any
			rsb.append(s.label);
		}
		
		WifiMonitor wifiMonitor = WifiMonitor.getInstance();
		if(wifiMonitor != null )
		{
			rsb.append(wifiMonitor.buildDefaultReport());
			rsb.append("ws{" + wifiMonitor.getWifiState() + "}");
		}
		
		rsb.append("aud{"+ s.getAudioMode() + "}");

		rsb.append("dis{"+ s.getDisplayState() + "}");
		
		rsb.append("state{" + s.score + "}");
	}


	private void flushBlocks(int blockSize)
	{
		this.blockCollector.buildBlocks(blockSize);

		// loop over all blocks
		StringBuilder rsb = new StringBuilder();
		ArrayList<TrafficBlock> blocks = this.blockCollector.blocks;
		final int len = this.blockCollector.blockCount();
		// Blocks are built and the collector is cleared even when monitoring is disabled. Only the
		// report entry is skipped.
		final boolean append = isMonitoringEnabled();
		for (int i = 0; i < len; i++)
		{
			final TrafficBlock s = blocks.get(i);
			if(append)
			{
				this.appendBlock(rsb, s, CoreMediator.getContext().getPackageManager());
			}
		}

		// clear() drops every sample, including those buildBlocks kept for a following block.
		this.blockCollector.clear();
		if(append)
		{
			CoreMediator.getInstance().sendData(getTag(), rsb.toString());
		}
	}


	public boolean sampleIfNeeded()
	{
		// Samples only while fewer than 30 samples have been taken since the last reset and a cell
		// is known. Otherwise stop() flushes.
		boolean shouldSample = (sampleCounter < SAMPLE_LENGTH_SECONDS) && (cellLocation != null);
		if(shouldSample)
		{
			sample(false);
		} else
		{
			this.stop();
		}
		return shouldSample;
	}

	public void tick()
	{
		// sampleCounter counts idle samples too. The call after the 20th sample flushes instead of
		// sampling.
		if (sampleCounter < 20)
		{
			// it's a moment of BACKGROUND
			sample(true);
		} else
		{
			// 20 samples reached => build block
			flushBlocks(20);
			sampleCounter = 0;
		}
		// More than 4 unchanged readings since the last reset force a flush as well.
		if (idleCounter > 4)
		{
			// more than 4 idle samples => no active sampling in the meaning of traffic has to be done
			flushBlocks(20);
			sampleCounter = 0;
			idleCounter = 0;
		}
	}

	void sample(final boolean useAppSnapshot)
	{

		//Get sample from RunningAppsMonitor if useAppSnapshot == true, else get it from the android system. 
		collecting = false;
		// each call is a new sample
		sampleCounter++;
		// collect total traffic counters
		long rx = TrafficStats.getTotalRxBytes();
		long tx = TrafficStats.getTotalTxBytes();

		// Unchanged totals count as idle. No sample is stored and the baseline stays as it is.
		if (rx == lastRxBytes && tx == lastTxBytes )
		{
			// no data sample
			idleCounter++;

		} else
		{
			final BackgroundTrafficCollector sample = new BackgroundTrafficCollector();
			sample.sampleTime = this.clock.currentTimeMillis();
			sample.rxBytes = rx;
			sample.txBytes = tx;
			sample.mobileActive = NetworkTools.isMobileNetworkActive();

			// set location
			sample.cell.setLocation(cellLocation);
			sample.operator = networkCode;
			sample.roaming = roaming;

			// sample indicator and the time it was evaluated
			sample.label = label;
			sample.labelTime = labelTime;

			// mode/other information 
			sample.mode = mode;
			sample.setAudioMode(NetworkTools.getAudioMode());
			sample.setCachedState(wifiEnabled);
			
			if(useAppSnapshot)
			{
				// The RunningAppsMonitor list is only refreshed in the constructor and start().
				// The other branch reads the live process list.
				sample.addAppTraffic(this.runningAppsMonitor.getRunningApps());
			}else
			{
				sample.addAppTraffic(NetworkTools.getRunningAppProcesses());

			}

			// The same sample feeds report blocks and the speed window below.
			this.blockCollector.addSample(sample);

			if (this.samples == null)
			{
				this.samples = new ArrayList<BackgroundTrafficCollector>();
			}
			this.samples.add(sample);
			analyzeSamples();
			// The baseline only moves when a sample was stored.
			lastRxBytes = rx;
			lastTxBytes = tx;
		}
	}

	private boolean analyzeSamples()
	{
		// A window needs at least two samples and is only evaluated once it spans more than 20 000
		// ms.
		if (samples.size() < 2)
		{
			return false;
		}
		boolean consumed = false;

		BackgroundTrafficCollector startSample = samples.get(0);
		BackgroundTrafficCollector endSample = samples.get(samples.size() - 1);

		// A start sample without a time cannot give speeds, so the window is dropped.
		if (startSample.sampleTime == 0)
		{
			samples.clear();
		} else if (endSample.sampleTime - startSample.sampleTime > 20000)
		{

			int rxSpeeds[] = new int[samples.size()];
			int txSpeeds[] = new int[samples.size()];

			// compute the speed between each pair of consecutive samples
			for (int i = samples.size() - 1; i > 0; i--)
			{
				BackgroundTrafficCollector s1 = samples.get(i);
				BackgroundTrafficCollector s0 = samples.get(i - 1);

				// Index 0 has no previous sample and stays 0. 50 000 bytes over 2 000 ms gives
				// 8*50000/2000 = 200.
				final long dt = s1.sampleTime - s0.sampleTime;
				if (dt > 0)
				{
					// Each interval counts only toward the direction with the larger byte delta.
					final boolean rx = s1.rxBytes - s0.rxBytes > s1.txBytes - s0.txBytes;
					if (rx)
					{
						rxSpeeds[i] = (int) (8 * (s1.rxBytes - s0.rxBytes) / dt);
					} else
					{
						txSpeeds[i] = (int) (8 * (s1.txBytes - s0.txBytes) / dt);
					}
				}
			}

			Arrays.sort(rxSpeeds);
			Arrays.sort(txSpeeds);
			final long rxMaxSpeed = rxSpeeds[rxSpeeds.length - 1];
			final long txMaxSpeed = txSpeeds[txSpeeds.length - 1];
			// Dominance over the whole window picks the direction, so at most one listener call is
			// made per window.
			final boolean rxDominant = endSample.rxBytes - startSample.rxBytes > endSample.txBytes - startSample.txBytes;

			if (rxMaxSpeed > 0 && rxDominant)
			{
				notifyRxSpeed(rxMaxSpeed);
			}
			else if (txMaxSpeed > 0)
			{
				notifyTxSpeed(txMaxSpeed);
			}
			
			if(rxMaxSpeed > 0 || txMaxSpeed > 0)
			{	
				if(this.handler.hasMessages(501))
				{
					this.handler.removeMessages(501);
				}
				// Any pending 501 is replaced, so one message stays queued, due 180 s after the
				// latest speed.
				this.handler.sendEmptyMessageDelayed(501, 180000L);
			}

			// The end sample stays as the start of the next window, so intervals chain without a
			// gap.
			samples.clear();
			samples.add(endSample);

			consumed = true;
		}

		return consumed;
	}

	public static void notifyRxSpeed(long Rx)
	{			
		BackgroundSpeedListener listener = CoreMediator.getBackgroundSpeedListener();
		listener.onRxSpeed(Rx);
	}

	public static void notifyTxSpeed(long Tx)
	{
		BackgroundSpeedListener listener = CoreMediator.getBackgroundSpeedListener();
		listener.onTxSpeed(Tx);
	}

	@Override
	public boolean handleMessage(Message msg) {
		try
		{
			final int what = msg.what;
		}
		catch(Exception ex)
		{
			CoreMediator.countException(ex);
		}
		return false;
		
	}

}
