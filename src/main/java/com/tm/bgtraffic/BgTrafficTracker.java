package com.tm.bgtraffic;

import android.telephony.CellLocation;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.android.DeviceServices;
import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.CellSnapshot;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Adds traffic counter deltas to the current cell snapshot, per hour of day. Finished days wait on
 * dayStack until appendReport writes them.
 */
public class BgTrafficTracker {

	
	// time ordered traffic for each (CellID/LAC) combination & hour
	HashMap<CellSnapshot, SparseArray<TrafficTotals>> dayMap;
	// traffic of previous days (most recent on top) for each (CellID/LAC) combination & hour
	Stack<Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficTotals>>>> dayStack;
	
	// temporary cell snapshot
	CellSnapshot cell;
	
	// counters to record last seen total traffic
	long lastBytesIn = 0;
	long lastBytesOut = 0;
	private final IClock clock = DeviceServices.getClock();
	private final ITrafficStats trafficStats = DeviceServices.getTrafficStats();
	private final ITelephonyManager telephonyManager = DeviceServices.getTelephonyManager();
	
	private GregorianCalendar calendar = new GregorianCalendar();
	private GregorianCalendar lastCalendar = new GregorianCalendar();

	// create tracker objects 
	public BgTrafficTracker() {
		this.dayMap = new HashMap<CellSnapshot, SparseArray<TrafficTotals>>();
		this.dayStack = new Stack<Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficTotals>>>>();
		
		// Sets the baseline so the first track() counts only traffic since construction.
		this.lastBytesIn = this.trafficStats.getMobileRxBytes();
		this.lastBytesOut = this.trafficStats.getMobileTxBytes();
		
		this.cell = new CellSnapshot();
	}
	
	public void onCellChanged(CellLocation cellLoc)
	{
			try
			{
				Integer sid = Integer.valueOf(0);
				try
				{
				// The operator code must parse as a number. If it does not, the update is skipped
				// and traffic keeps going to the previous snapshot.
				sid = Integer.valueOf(this.telephonyManager.getNetworkOperator());
				}
				catch (NumberFormatException e) 
				{
					return;
				}
				boolean active = CoreMediator.isActive();			
				// cell is changed in place. getHourly stores a fresh copy as the map key, so later
				// set() calls leave stored keys untouched.
				this.cell.set(cellLoc, sid, this.telephonyManager.getNetworkType(), active);
			
			} catch (Exception ex)
			{
				CoreMediator.countException(ex);
			}
	}
	
	// check for traffic and assigned traffic to last cell snapshot
	public void track(int i)
	{
		 try
		 {			
	        final long rxNow = this.trafficStats.getMobileRxBytes();
	        final long txNow = this.trafficStats.getMobileTxBytes();
	        final long bytesIn = rxNow - this.lastBytesIn;
	        final long bytesOut = txNow - this.lastBytesOut;
	        
	        this.calendar.setTimeInMillis(this.clock.currentTimeMillis());
	        
	        // A counter that went down gives a negative delta and records nothing. The baseline
	        // below still moves forward.
	        if (bytesIn > 0 || bytesOut > 0)
	        {
	        	// check if one of the two counters went up, record in cell-traffic totals
	        	
	    		// rotate day if new day starts
	    		this.rotateDayIfNeeded();
	        	
	    		// get the hourly traffic map
	         	SparseArray<TrafficTotals> trafficHourMap = this.getHourly(this.cell);
	         	
	         	Integer hourInDay = this.calendar.get(Calendar.HOUR_OF_DAY);
	         	
	         	// get the totals of this hour, create them if missing
	         	TrafficTotals hourTotals  = trafficHourMap.get(hourInDay);
	         	if(hourTotals == null)
	         	{
	         		hourTotals = new TrafficTotals();	 
	         		trafficHourMap.put(hourInDay, hourTotals);         		         		
	         	}
	         	hourTotals.bytesIn  += bytesIn;
	         	hourTotals.bytesOut += bytesOut;
	         	
	         	// lastCalendar holds the time of the previous call that recorded traffic.
	         	// rotateDayIfNeeded compares the day of year against it.
	         	this.lastCalendar.setTimeInMillis(this.clock.currentTimeMillis());
	        }
	        
	        this.lastBytesIn = rxNow;
	        this.lastBytesOut = txNow;
		 }
		 catch(Exception ex)
		 {
			 CoreMediator.countException(ex);
		 }
	}

	// are there traffic days to dump
	public void appendReport(StringBuilder buffer)
	{

		// are there traffic days to dump
		if(buffer== null ||  this.dayMap.size() == 0)
			return;

		// log version 
		buffer.append("BGCT{");

		// log format version
		buffer.append("v{3}");

		// current day first
		buffer.append("e{");
		// Output is BGCT{v{3}e{dt{now}hours}e{dt{day}hours}...}. The current day comes first, then
		// stacked days, newest first.
		buffer.append("dt{" + DateUtil.formatTimestamp(this.clock.currentTimeMillis()) + "}");
		appendHours( buffer, this.dayMap);
		buffer.append("}");
		
		// unwind the day stack to fill up the traffic log
		while(!this.dayStack.isEmpty())
		{
			// Popping empties the stack and dayMap is cleared afterwards, so each day is reported
			// once. If dayMap is empty, nothing is written and stacked days stay for a later call.
			Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficTotals>>> finishedDay = this.dayStack.pop();
			// elements for one day
			buffer.append("e{");
			// date
			buffer.append("dt{" + DateUtil.formatTimestamp(finishedDay.first) + "}");
			// elements for one day
			appendHours( buffer, finishedDay.second);
			buffer.append("}");
		}

		buffer.append("}");

		// clear the collector
		this.dayMap.clear();
	}

	private void rotateDayIfNeeded()
	{		
		if(this.calendar.get(Calendar.DAY_OF_YEAR) != this.lastCalendar.get(Calendar.DAY_OF_YEAR))
		{				
			// The finished day is keyed by the time of the last call before the day changed.
			Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficTotals>>> finishedDay = new Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficTotals>>>(this.lastCalendar.getTimeInMillis(), this.dayMap);
			this.dayStack.push(finishedDay);
			// create a new day map
			this.dayMap = new HashMap<CellSnapshot, SparseArray<TrafficTotals>>();
		}
	} 
	
	private SparseArray<TrafficTotals> getHourly(CellSnapshot cell)
	{
			// check if the cell tracker in the hourly group already tracks this cell 
 
			// if not create the hourly cell if possible
			SparseArray<TrafficTotals> cellHours = this.dayMap.get(cell);
			if(cellHours == null)
			{
				CellSnapshot snapshot = new CellSnapshot();
				snapshot.copyFrom(cell);
				// create hour group to setup hourly traffic data
				cellHours = new SparseArray<TrafficTotals>();
				this.dayMap.put(snapshot, cellHours);
			}
			
			return cellHours;
	}
	private void appendHours(StringBuilder buffer, HashMap<CellSnapshot, SparseArray<TrafficTotals>> day)
	{
		// For each hour 0 to 23, only the cell with the largest totals is written. A later cell
		// replaces the current leader only when isLargerThan returns true, so HashMap iteration
		// order decides between cells that do not beat each other.
		for (int i = 0; i < 24; i++)//hours
		{
			CellSnapshot winnerSS = null;
			TrafficTotals winnerBG = null;
			for (CellSnapshot snapshot : day.keySet())
			{
				// Every key has an hour array, so day.get is never null here. Hours without
				// traffic return null and are skipped.
				final TrafficTotals trafficTotalsOfCell = day.get(snapshot).get(i/*hour*/);
				if ((winnerBG == null && trafficTotalsOfCell != null /*Assuming that the first one is winner*/)|| (trafficTotalsOfCell != null && trafficTotalsOfCell.isLargerThan(winnerBG)/*Determining the winner*/))
				{
					winnerBG = trafficTotalsOfCell;
					winnerSS = snapshot;
				}
			}
			if (winnerBG == null || winnerSS == null)
			{
				continue;
			}
			buffer.append("e{");
			buffer.append("h{" + i + "}");
			// One entry per hour: e{h{hour}t{in#out}c{cell}}.
			buffer.append("t{" + winnerBG.bytesIn + "#" + winnerBG.bytesOut + "}");
			buffer.append("c{" + winnerSS.toString()+ "}");
			buffer.append("}");
		}
	}
}
