package com.tm.bgtraffic;

import android.media.AudioManager;
import android.util.Pair;
import android.util.SparseArray;

import com.lanberio.util.CellData;
import com.lanberio.util.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * A run of samples [startIndex..endIndex] in a shared list. All samples share cell, operator,
 * roaming, mobile-network state, known display state and rx/tx dominance, and no gap exceeds 2 500
 * ms. analyze() turns the run into report values.
 */
public class TrafficBlock
{
	List<BackgroundTrafficCollector> samples = null;
	final int startIndex;
	int endIndex;
	/** indicates if rx speed is the dominant -> keep rx data otherwise keep tx */
	private boolean rxDominant;

	public TrafficBlock(List<BackgroundTrafficCollector> samples, int sampleOffset)
	{
		this.startIndex = sampleOffset;
		// A new block holds one sample, which analyze() rejects.
		this.endIndex = sampleOffset + 0;
		this.samples = samples;
		this.rxDominant = true;

		// reset result data
		this.startTime = 0;

		this.durationMs = 0;

		this.rxKb = 0;
		this.txKb = 0;

		this.rxBps = 0;
		this.txBps = 0;

		this.topUid = -1;
		this.appRxKb = 0;
		this.appTxKb = 0;

		this.appRxBps = 0;
		this.appTxBps = 0;
		
		this.cell = null;
		this.roaming = false;

		this.mode = 0;
		this.operator = "";
		this.label = null;
		this.labelTime = 0;
		this.mobileActive = false;
	}
	int     topUid =-1;
	long    startTime;
	int     durationMs;
	int     rxKb;
	int     txKb;
	int     rxBps;
	int     txBps;
	int     appRxKb;
	int     appTxKb;
	int     appRxBps;
	int     appTxBps;
	int     topImportance = -1;
	CellData cell;
	boolean roaming;

	int mode = 0;
	String operator = "";
	
	private Integer[] recentSpeeds = null;
	CharSequence label = null;
	long labelTime = 0;
	boolean mobileActive = false;
	// audio MODE

	private int audioMode = -1;

	private int displayState = -1;

	public int getAudioMode()
	{
		return this.audioMode;
	}

	public int getDisplayState()
	{
		return this.displayState;
	}

	public int score = 0;
	
	public boolean tryExtend(int nextId)
	{
		if(this.samples == null)
			return false;

		// nextId is expected to follow endIndex. Checks compare against the last accepted sample.
		BackgroundTrafficCollector newSample = this.samples.get(nextId);
		BackgroundTrafficCollector lastSample = this.samples.get(this.endIndex);

		// check rx vs tx byte delta: rxDominant when rx byte delta > tx byte delta
		if(this.startIndex == this.endIndex) // also works for one sub sample
		{
			// set dominant condition
			this.rxDominant = newSample.rxBytes -  lastSample.rxBytes > newSample.txBytes - lastSample.txBytes;
		} else
		{
			// rule out if the rx/tx dominance changes
			final boolean nowDominant = newSample.rxBytes -  lastSample.rxBytes > newSample.txBytes - lastSample.txBytes;
			// The first interval fixes the dominance. A later interval with the other dominance
			// ends the block.
			if(nowDominant != this.rxDominant)
				return false;
		}

		// check for same cell 
		
		boolean changed = false;
		// A gap of more than 2 500 ms between samples ends the block.
		if(newSample.sampleTime - lastSample.sampleTime  > 2500)
			changed = true;
		else if(!lastSample.cell.isSameCell(newSample.cell))
			changed = true;	// cell change
		else if(!lastSample.operator.equals(newSample.operator))
			changed = true;	// type change
		else if(lastSample.roaming != newSample.roaming )
			changed = true;	// roaming change
		else if(lastSample.mobileActive != newSample.mobileActive)
			changed = true; // mobile network enabled/disabled
		
		// Display state only splits blocks when both samples know it.
		if (!changed && (lastSample.getCachedState() == null || newSample.getCachedState() == null) == false)
		{
			if (lastSample.getCachedState() != newSample.getCachedState())
			{
				changed = true;
				Logger.verbose("RO.BackgroundBlock", "Display state changed => build new BGT block.");
			}
		}

		if(changed)
		{
			// cancel build of this new sample
			return false;
		} else
		{
			this.endIndex = nextId;
			return true;
		}
	}

	public boolean analyze()
	{
		// leave if sample data is not valid
		if(this.samples == null || this.startIndex == this.endIndex)
			return false;

		final BackgroundTrafficCollector firstSample = this.samples.get(this.startIndex);
		final BackgroundTrafficCollector currentSample = this.samples.get(this.endIndex);
		Boolean cachedState = firstSample.getCachedState();
		// -1 means unknown, 1 means on, 0 means off. Display off adds 1 to score.
		this.displayState = (cachedState == null ? -1 : cachedState.booleanValue() == true ? 1 : 0);
		if (this.displayState == 0)
		{
			Logger.verbose("RO.BackgroundBlock", "BGT block state: display off");
			score++;
		}
		// crawl to calculate all Modes
		this.audioMode = Math.max(firstSample.getAudioMode(), currentSample.getAudioMode());
		int tempMode;
		for (int i = this.startIndex; i <= this.endIndex; i++)
		{
			tempMode = this.samples.get(i).getAudioMode();
			Logger.verbose("RO.BackgroundBlock", "AudioManagerMode: " + tempMode);
			this.audioMode = tempMode > this.audioMode ? tempMode : this.audioMode;
		}

		// get the real mobile traffic per block
		if(firstSample.sampleTime == 0)
		{
			return false;
		}

		// large enough?
		//last minus start
		this.startTime = firstSample.sampleTime;
		//end - start = time difference
		long dt  = (currentSample.sampleTime - firstSample.sampleTime);
		// durationMs is the span in ms between the first and last sample.
		this.durationMs = (int)(dt); //in miliseconds

		// consider significant only blocks longer than 2 sec
		if(dt > 2000)
		{
			//end - start = Rx difference
			this.rxKb = (int)( (currentSample.rxBytes - firstSample.rxBytes)) / 1000;
			//8*end-start/time = avarage bps
			this.rxBps = (int)(8*(currentSample.rxBytes - firstSample.rxBytes) / dt);
			//end - start = Tx difference
			this.txKb = (int)((currentSample.txBytes -  firstSample.txBytes)) / 1000;
			//8*end-start/time = avarage bps
			this.txBps = (int)( 8*(currentSample.txBytes -  firstSample.txBytes) / dt);
			// cell and context of the first sample of the block
			this.cell = firstSample.cell;
			this.roaming = firstSample.roaming;

			this.mode = firstSample.mode;
			this.operator = firstSample.operator;
			this.label = firstSample.label;
			this.labelTime = firstSample.labelTime;
			this.mobileActive = firstSample.mobileActive;

			// app block data - find the top app having an impact here 
			// maps uid to (sample index, entry index)
			SparseArray<Pair<Integer, Integer>> startAppSet = new SparseArray<Pair<Integer, Integer>>(10);
			SparseArray<Pair<Integer, Integer>> endAppSet = new SparseArray<Pair<Integer, Integer>>(10);

			// number of samples checked at the start and at the end of the block
			final int precheckCount;
			// Width of the window scanned at each end. A span of 20 gives 2, so 3 samples are
			// scanned per end. A span of 3 gives 0, so only the first and last sample are scanned.
			if(endIndex - startIndex > 10)
				precheckCount = (endIndex - startIndex) / 8;
			else
				precheckCount = (endIndex - startIndex) / 4;
			
			
			// Scanning newest first keeps each uid's latest entry. The inner loop stops once more
			// than 30 uids are stored, but the outer loop goes on.
			for(int i = endIndex; i > endIndex - 1 - precheckCount; i--)
			{
				BackgroundTrafficCollector sample0 = this.samples.get(i);
				for(int s = 0; s < sample0.uids.size(); s++)
				{
					int uid = sample0.uids.get(s);
					long rxDelta = sample0.appRxBytes.get(s);
					long txDelta = sample0.appTxBytes.get(s);
					if(( txDelta >  - 1 || rxDelta >  - 1) && endAppSet.get(uid) == null)
					{
						// store the sample key for start and for end time
						endAppSet.put(uid, Pair.create(i, s));
					}
					if(endAppSet.size() > 30)
						break;
				}
			}

			
			// Scanning oldest first keeps each uid's earliest entry.
			for(int i = startIndex; i < startIndex + 1 + precheckCount; i++)
			{				
				BackgroundTrafficCollector sample0 = this.samples.get(i);
				for(int s = 0; s < sample0.uids.size(); s++)
				{
					int uid = sample0.uids.get(s);
					long rxDelta = sample0.appRxBytes.get(s);
					long txDelta = sample0.appTxBytes.get(s);
					if ((txDelta > -1 || rxDelta > -1) && startAppSet.get(uid) == null)
					{
						// store the sample key for start and for end time
						startAppSet.put(uid, Pair.create(i, s));
					}
					if(startAppSet.size() > 30)
					break;
				}
			}

			// create set of unique traffice increase to identify top traffic
			for (int i = 0; i < endAppSet.size(); i++)
			{
				int uid = endAppSet.keyAt(i);
				Pair<Integer, Integer> start = startAppSet.get(uid);
				if(start == null)
					continue;
				final Pair<Integer, Integer> end = endAppSet.get(uid);

				this.appRxKb = (int) ((this.samples.get(end.first).appRxBytes.get(end.second) - this.samples.get(start.first).appRxBytes.get(start.second)) / 1000);
				this.appTxKb = (int) ((this.samples.get(end.first).appTxBytes.get(end.second) - this.samples.get(start.first).appTxBytes.get(start.second)) / 1000);

				long dtApp = (this.samples.get(end.first).sampleTime - this.samples.get(start.first).sampleTime);

				// An app qualifies when its delta in the larger direction exceeds 70% of the
				// block's. rxKb 1000 needs more than 700. Equal rxKb and txKb never qualify. The
				// first qualifying uid in ascending SparseArray order wins.
				if(dtApp > 0 
				&& ((this.rxKb > this.txKb && appRxKb * 10 > this.rxKb * 7) 
				 || (this.rxKb < this.txKb && appTxKb * 10 > this.txKb * 7)))
				{
					// collect Tx/Rx
					this.appRxBps = (int)( 8*(this.samples.get(end.first).appRxBytes.get(end.second) - this.samples.get(start.first).appRxBytes.get(start.second)) / dtApp);
					this.appTxBps = (int)( 8*(this.samples.get(end.first).appTxBytes.get(end.second) - this.samples.get(start.first).appTxBytes.get(start.second)) / dtApp);
					// take the dominant app id
					this.topUid = uid;
					this.topImportance = this.samples.get(start.first).importances.get(start.second);
					break;
				} else
				{
					// not dominant, clear/reset 
					this.topUid = -1;
					this.appRxKb = 0;
					this.appTxKb = 0;

					this.appRxBps = 0;
					this.appTxBps = 0;
				}
			}
			// Speed lists are only computed for blocks with a real top app.
			if(this.topUid> -1)
			{
				// fill special speed array
				this.recentSpeeds = computeSpeeds(this.startIndex, this.endIndex, this.rxDominant);
			}
			else
			{
				// With no app but audio in MODE_IN_COMMUNICATION, the block is kept with marker -2
				// and score +4.
				if(this.topUid == -1 && this.audioMode == AudioManager.MODE_IN_COMMUNICATION)
				{
					Logger.verbose("RO.BackgroundBlock", "BGT block state: No significant app, but there is the AudioManager mode MODE_IN_COMMUNICATION (VoIP call).");
					this.topUid = -2;
					score = score + 4;
				}
			}			
		} else
		{
			return false;
		}
		// Dropping the list means later tryExtend or analyze calls on this block return false.
		this.samples = null;
		// true for a real top app or the -2 marker.
		return this.topUid != -1;
	}
  
	
	private Integer[] computeSpeeds(int startIndex, int endIndex, boolean rxDominant )
	{
		// fewer than 3 intervals: no speeds
		if (endIndex - startIndex < 3)
			return null;
		// one less speed returned
		Integer[] speeds = new Integer[endIndex - startIndex];
		Arrays.fill(speeds, 0);
		// fill up from the start: at least 3 samples in the block
		for(int i= startIndex + 1; i < endIndex + 1; i++)
		{// at least 3 iterations
			BackgroundTrafficCollector s1 = this.samples.get(i - 1);
			BackgroundTrafficCollector s2 = this.samples.get(i);
			final long dt  = s2.sampleTime - s1.sampleTime;
						
			if(dt <= 0)
				speeds[i - startIndex - 1] = 0;
			else
			{
				if(rxDominant)
					speeds[i - startIndex - 1] = (int)( 8*(s2.rxBytes - s1.rxBytes) / dt);
			else
					speeds[i - startIndex - 1] = (int)( 8*(s2.txBytes -  s1.txBytes) / dt);
			}
		}
		Arrays.sort(speeds);
		return speeds;
	}

	public Integer[]  getRecentSpeeds()
	{
		if(this.recentSpeeds == null)
			return null;
		// Returns the up to 5 highest speeds in descending order, padded with zeros. Sorted
		// [0,3,5,9] gives [9,5,3,0,0].
		Integer[] recentSpeeds = new Integer[]{0,0,0,0,0};
		// up to 5 highest speeds, descending
		int c = 0;
		for(int i = this.recentSpeeds.length - 1; i > this.recentSpeeds.length - 6 && i >= 0; i--)
		{
			recentSpeeds[c++] = this.recentSpeeds[i];
		}

		return recentSpeeds;
	}
}
