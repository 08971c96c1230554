package com.tm.bgtraffic;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds samples in time order. blockStart is the first sample after the latest gap of more than 2
 * s. Earlier samples belong to closed sequences.
 */
public class BlockCollector implements Iterable<TrafficBlock>
{
	final ArrayList<TrafficBlock> blocks = new ArrayList<TrafficBlock>(5);
	/** contains the sequence of sub samples */
	final ArrayList<BackgroundTrafficCollector> samples = new ArrayList<BackgroundTrafficCollector>(100);

	// starting time in row/sequence collection
	int blockStart = 0;

	public void addSample(BackgroundTrafficCollector sample)
	{
		// Once the server limit is reached, samples are dropped until clear().
		final int maxSamples = CoreMediator.getConfig().getMaxBackgroundEntries();
		// accept samples while below
		if(samples.size() < maxSamples)
		{
			// checks
			if(samples.size() == 0)
			{
				// rule accepted
				samples.add(sample);
			}
			else
			{
		
				BackgroundTrafficCollector lastSample = samples.get(samples.size()-1);
				
				final long dt = sample.sampleTime - lastSample.sampleTime;
				// A gap of more than 2 s starts a new sequence. A previous sequence shorter than 2
				// s is removed first.
				if( dt > 2000)
				{
					BackgroundTrafficCollector blockStartSample = samples.get(blockStart);
					if(lastSample.sampleTime - blockStartSample.sampleTime < 2000)
					{
					
						int size = samples.size();
						int s;
						for ( s=blockStart; s < size; s++)
						{						
							samples.remove(blockStart);							
						}
						Logger.warning ("RO.BackgroundLog", "Removed " + s + " BackgroundSample from the last Block ");
					}
					
					samples.add(sample);
					blockStart = samples.size() -1;
					Logger.warning ("RO.BackgroundLog", "Add BackgroundSample to a new Block");
				}
				else if( dt > 0)
				{
					final long rxDelta = (sample.rxBytes - lastSample.rxBytes) ;
					final long txDelta = (sample.txBytes -  lastSample.txBytes);
				
					// Integer division: the sample is kept only if rx or tx rose by at least 2
					// bytes per ms. With dt 1 000 that means 2 000 bytes. Samples with dt of 0 or
					// less are dropped.
					if(rxDelta / dt > 1 || txDelta  / dt  > 1)
					{
						// enough traffic versus time 
						samples.add(sample);
					}
				} // dt small equal 0
			}
		}
		// else don't collect more samples

	}

	public void clear()
	{
		blocks.clear();
		samples.clear();
		blockStart = 0;
	}

	@Override
	public Iterator<TrafficBlock> iterator()
	{
		return blocks.iterator();
	}

	public int blockCount()
	{
		return blocks.size();
	}

	public void buildBlocks(int sampleCount)
	{
		// remains only a few samples
		if(this.blockStart == 0 && this.samples.size() < sampleCount)
			return;

		// elements in [first..blockStart [ are closed and are examined
		TrafficBlock setup = new TrafficBlock(this.samples, 0);

		// accept blocks up to limit
		final int maxBlocks = CoreMediator.getConfig().getMaxBackgroundEntries();
		// Only samples before blockStart are walked with tryExtend.
		for(int s = 1; s < this.blockStart; s++)
		{
			boolean extended = setup.tryExtend(s);

			if( ! extended )
			{
				if(setup.analyze())
				{
					// Blocks beyond the server limit are discarded.
					if(blocks.size() < maxBlocks )
						this.blocks.add(setup);
				}

				// create new sampler for the next sequence of samples having the same characteristic
				setup = new TrafficBlock(this.samples, s);
			}
		}

		// A continuous stream has no gap. The block is stretched to the last sample without
		// tryExtend checks and scores +2.
		if(this.blockStart == 0 && this.samples.size() >= sampleCount)
		{
			Logger.verbose("RO.BackgroundLog", "BGT block state: continuous data stream");
			setup.score = setup.score + 2;
			setup.endIndex = this.samples.size() - 1;						
		}
			
		
		if(setup.analyze() && blocks.size() < maxBlocks)
			this.blocks.add(setup);

		// move first [..blockStart[ values to then begin and start to fill); 
		// keep trailing may be same sequence !!! 
		for(int i = 1; i < this.blockStart; i++)
			this.samples.remove(0);

		// continue to fill up from block start (buffer shifted)
		this.blockStart = 0;
	}
}
