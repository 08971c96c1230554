/*
 * Samples proximity, light, signal level, network type and battery level during short IO tests,
 * and reports a time-weighted summary to registered Handlers. requestReport posts message 1 to the
 * monitor's own Handler. That message starts the sensors and the signal observer if no test is
 * running, and schedules message 2 ten seconds later. Message 2 stops the listeners when the last
 * test ends, summarizes the samples taken since that test began, and sends the report to the
 * Handler registered under the id. Sensor and signal callbacks update the latest values and append
 * a sample of all of them to a list guarded by lock.
 */
package com.tm.loctraffic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.observer.Observer;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.signal.SignalInfo;
import com.lanberio.util.TimeFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class SensorMonitor implements SensorEventListener, Handler.Callback,
		ROSignalStrengthEvaluatedChangedListener
{
	private Context context;
	private Handler handler;
	
	/**
	 * Reset at each test start and set to the duration sum of the latest summary.
	 */
	private long totalDuration;
	
	/**
	 * Maps a caller id to the Handler that receives its report; listenerTypes holds the message
	 * what for the same id.
	 */
	ConcurrentHashMap<String, Handler> listeners;
	ConcurrentHashMap<String, Integer> listenerTypes;	
	
	TelephonyManager telephonyManager;
	ConnectivityManager connectivityManager;
		
	Sensor proximitySensor;
	Sensor lightSensor;
	
	
	private int proxEventCount;
	private int lightEventCount;	
		
	private long lastLightTimestamp;
	private long lastProxTimestamp;
			
	
	/**
	 * Guards samples, which sensor and signal callbacks append to and the handler thread copies.
	 */
	private Object lock = new Object();
	
	/**
	 * Minimum gap between accepted events of one sensor, in SensorEvent timestamp units
	 * (nanoseconds), which is 200 ms.
	 */
	private long minInterval = 200000000;
	
	
	private enum SensorType
	{ 
		UNKNOWN(-1), 
		PROX(0), 
		LIGHT(1), 
		GYRO(2), 
		ACC(3), 
		ROT(4), 
		MAGN(5), 
		SIG(6), 
		WIFI(7), 
		BtnLoc(8), 
		BtnMob(9);
		
		private final int code;

		
		SensorType(int code)
		{
			this.code = code;
		}
	};
	
	
	private final String separator = ",";
	private List<SensorSample> samples = new ArrayList<SensorSample>(10);
	
	// Sensor properties descriptions
	int proxValue = 0;
	int proxMaxRange = 0;
	int lightValue = 0;
	int lightMaxRange = 0;

	/**
	 * Marks a sensor that the device lacks, both in the value and in its range.
	 */
	private final int invalidValue = -9999;
	private int networkType = -1;
	private int signalLevel = 99;
	boolean inProgress = false;
	/**
	 * Number of tests currently recording; only touched on the handler thread.
	 */
	private int activeTests = 0;
	
	
	public SensorMonitor(Context context)
	{
		this.context = context;
		handler = new Handler(this);
		
		listeners = new ConcurrentHashMap<String, Handler>();
		listenerTypes = new ConcurrentHashMap<String, Integer>();
		
		connectivityManager = CoreMediator.getConnectivityManager();
		telephonyManager = CoreMediator.getTelephonyManager();
	}
	
	
	/**
	 * Both the id and the handler must be non-null; registering the same id again replaces the
	 * earlier handler and type.
	 */
	public void registerListener(final String id, final Handler handler, final int type)
	{
		if (id != null && handler != null)
		{
			listeners.put(id, handler);
			listenerTypes.put(id, type);
		}
	}
	
	
	/**
	 * May be called from any thread; the work runs on the monitor's Handler thread, with the id
	 * carried in msg.obj.
	 */
	public void requestReport(String id)
	{
		Message msg = handler.obtainMessage(1);
		msg.obj = id;
		handler.sendMessage(msg);
	}
		
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{		
		SensorType type = SensorType.UNKNOWN;
		
		try
		{
			
			// A sample is appended on every callback; the throttle only limits how often the
			// stored proximity or light value changes.
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY
					&& event.timestamp - lastProxTimestamp > minInterval)
			{
				// The reading is truncated to an int.
				proxValue = (int) event.values[0];
				lastProxTimestamp = event.timestamp;
				type = SensorType.PROX;				
				proxEventCount++;
			} 
			else if (event.sensor.getType() == Sensor.TYPE_LIGHT
					&& event.timestamp - lastLightTimestamp > minInterval)
			{
				lightValue = (int) event.values[0];
				lastLightTimestamp = event.timestamp;
				type = SensorType.LIGHT;
				lightEventCount++;
			}
			
			recordSample();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}
		
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	
	/**
	 * Wraps the payload as io{v{1}det{...}}; a null payload omits det. Example: "1,2" gives
	 * io{v{1}det{1,2}}.
	 */
	private StringBuilder buildReport(String payload)
	{
		final StringBuilder sb = new StringBuilder();
		
		DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
		nf.applyPattern("##.###");
		
		sb.append("io{");
			sb.append("v{1}");			
			
			if (payload != null)
				sb.append("det{" + payload + "}");			
		sb.append("}");
		
		return sb;
	}
	
	
	@Override
	public boolean handleMessage(Message msg)
	{
		try
		{
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Observer observer = CoreMediator.getInstance().getObserver();
					
			switch (msg.what)
			{
				// When no test is running, clears old samples and starts listening; always schedules
				// the stop 10000 ms later. The stop message carries the same id and the start index.
				case 1: // start IO test
				{
					totalDuration = 0;
					int start;
					synchronized (lock)
					{
						if (samples == null)
							samples = new ArrayList<SensorSample>(10);
						
						// Only the first of overlapping tests clears the samples. Later tests keep
						// them and record their start index, so each report covers only its own
						// samples.
						if (activeTests == 0)
							samples.clear();
						start = samples.size();
					}
					
					// The post-increment makes registration happen only on the change from zero to
					// one running test.
					if (activeTests++ == 0)
					{
						registerSensors(sm);
						observer.addListener(this);
					}
					
					//Schedule test completion
					Message m = handler.obtainMessage(2);
					m.obj = msg.obj;
					m.arg1 = start;
					// The stop message carries the id and the start index so the report can be
					// routed and sliced.
					handler.sendMessageDelayed(m, 10000);
				}
				break;
				
				case 2: // stop IO test
				{
					// Listeners are removed once the last running test stops; the copy is taken
					// under the lock.
					if (--activeTests == 0)
					{
						sm.unregisterListener(this);
						observer.removeListener(this);
					}
					
					ArrayList<SensorSample> data = copySamples();
					// A null copy yields an empty summary; otherwise only the samples from this
					// test's start index onward are summarized.
					String result = summarize(data == null ? null : data.subList(msg.arg1, data.size()));					
					final StringBuilder report = buildReport(result);
					String id = (String) msg.obj;					
					
					Handler receiver = listeners.get(id);
					
					if (receiver != null)
					{
						// The type registered for the id becomes the what of the report message.
						Message m = receiver.obtainMessage(listenerTypes.get(id).intValue());
						m.obj = report;
						receiver.sendMessage(m);
					}
				}
				break;
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		
		return false;
	}
	
	
	/**
	 * Null signal info clears the flag and records nothing.
	 */
	@Override
	public void onSignalStrengthEvaluatedChanged(SignalInfo signalInfo)
	{		
		if (signalInfo == null)
		{
			inProgress = false;
			return;
		}
				
		try
		{			
			// Skips overlapping updates; the finally block always clears the flag.
			if (inProgress)
				return;

			inProgress = true;			
			signalLevel = signalInfo.getSignalStrength();
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			// -1 when there is no active network.
			networkType = (ni == null) ? -1 : ni.getType();						
			recordSample();		
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		finally
		{
			inProgress = false;
		}		
	}			
		
	
	/**
	 * A missing sensor gets invalidValue for both its value and its range. A present sensor is
	 * registered at normal rate, and its last timestamp is reset so the first event passes the
	 * throttle. Proximity starts at its maximum range, while the light value keeps its previous
	 * reading.
	 */
	private void registerSensors(SensorManager sm)
	{
		// proximity sensor		
		proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if (null == proximitySensor)
		{
			proxValue = invalidValue;
			proxMaxRange = invalidValue;
		}
		else
		{
			sm.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);			
			lastProxTimestamp = 0;			
			proxValue = (int) proximitySensor.getMaximumRange();
			proxMaxRange = (int) proximitySensor.getMaximumRange();
		}
			
		// light sensor		
		lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);		
		
		if (null == lightSensor)
		{
			lightValue = invalidValue;
			lightMaxRange = invalidValue;		
		}
		else
		{
			sm.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);			
			lastLightTimestamp = 0;	
			lightMaxRange = (int) lightSensor.getMaximumRange();
		}
	}	
	
	
	private void recordSample()
	{
		long now = System.currentTimeMillis();		
		// Each sample captures the current fields plus the battery level at this moment.
		SensorSample recentSample = new SensorSample(now, proxValue, lightValue, signalLevel, networkType, BatteryInfo.getLevel());
		
		synchronized (lock)
		{
			samples.add(recentSample);
		}
	}	
	
	/**
	 * Weights each sample's values by the time until the next sample, so the last sample only
	 * closes an interval. Example: light 10 at 0 ms, 20 at 100 ms, any at 300 ms gives LIGHT
	 * 10*100+20*200=5000 and DUR 300. NET counts intervals that begin on wifi, BATT is an
	 * unweighted sum, and a single sample yields zeros except the proximity range.
	 */
	private String summarize(List<SensorSample> data)
	{
		int NET = 0;
		int PROX = 1;
		int LIGHT = 2;
		int SIG = 3;
		int BATT = 4;
		int DUR = 5;
		int PROX_MX = 6;
		
		SensorSample s = null; 
		
		if (data == null)
			return "";
		
		if (data.size() < 1)
			return "";
		
		s = data.get(0);
		
		long lastTs = s.getTimestamp(); 
		int prox = s.getProximity();
		double proxMax = proxMaxRange;
		int light = s.getLight();
		int sig = s.getSignal();
		int net = s.getNetworkType();
		int batt = s.getBattery();			
		
		int[] weightedSum = new int[] {0, 0, 0, 0, 0, 0, 0};
		
		for (int i = 1; i < data.size(); i++)
		{						
			s = data.get(i);				
			// Intervals are in milliseconds, because samples are stamped with
			// System.currentTimeMillis.
			int interval = (int)(s.getTimestamp() - lastTs);
			
			if (net == ConnectivityManager.TYPE_WIFI)				
				weightedSum[NET] += 1;
			
			weightedSum[PROX] += (prox * interval);
			weightedSum[LIGHT] += (light * interval);
			weightedSum[SIG] += (sig * interval);
			weightedSum[BATT] += batt;
			weightedSum[DUR] += interval;
			
			
			lastTs = s.getTimestamp();				
			prox = s.getProximity();
			light = s.getLight();
			sig = s.getSignal();
			net = s.getNetworkType();
			batt = s.getBattery();				
		}
		
		// The range comes from the current field, not from the samples.
		weightedSum[PROX_MX] = (int) proxMax;
		
		// The output is seven comma-separated integers in the order net, prox, light, sig, batt,
		// dur, proxMax.
		String result = String.format("%d", weightedSum[NET])
			+ separator
			+ String.format("%d", weightedSum[PROX])
			+ separator
			+ String.format("%d", weightedSum[LIGHT])
			+ separator
			+ String.format("%d", weightedSum[SIG])
			+	separator
			+ String.format("%d", weightedSum[BATT])
			+ separator
			+ String.format("%d", weightedSum[DUR])
			+ separator
			+ String.format("%d", weightedSum[PROX_MX]);
		
		totalDuration = weightedSum[DUR];
		return result;
	}	
		
	
	/**
	 * Copies each sample under the lock, so summarizing works on a list that callbacks cannot
	 * change.
	 */
	private ArrayList<SensorSample> copySamples()
	{
		ArrayList<SensorSample> result = null;
		
		if (samples == null)			
			return result;
				
		synchronized (lock)
		{
			result = new ArrayList<SensorSample>(samples.size());
			
			for (SensorSample s : samples)
			{
				result.add(new SensorSample(s));
			}
		}		
				
		return result;
	}	
	
	
	/**
	 * A value holder for one sample; the copy constructor duplicates every field.
	 */
	private class SensorSample
	{
		private long timestamp;
		private int proximity;
		private int light;
		private int signal;
		private int networkType;
		private int battery;
		
		
		public SensorSample(long ts, int prox, int light, int sig, 
				int net, int batt)
		{
			this.timestamp = ts;
			this.proximity = prox;
			this.light = light;
			this.signal = sig;
			this.networkType = net;
			this.battery = batt;
		}
		
		
		public SensorSample(SensorSample other)
		{
			this.timestamp = other.getTimestamp();
			this.proximity = other.getProximity();
			this.light = other.getLight();
			this.signal = other.getSignal();
			this.networkType = other.getNetworkType();
			this.battery = other.getBattery();
		}
		
		
		public long getTimestamp()
		{
			return timestamp;
		}
		
		
		public int getProximity()
		{
			return proximity;
		}
		
		
		public int getLight()
		{
			return light;
		}
		
		
		public int getSignal()
		{
			return signal;
		}
		
		
		public int getNetworkType()
		{
			return networkType;
		}
		
		
		public int getBattery()
		{
			return battery;
		}
		
		
		@Override
		public String toString()
		{
			return TimeFormat.format(timestamp) + " | " +
				proximity + " | " + light + " | " + signal + " | "
				+ networkType + " | " + battery;			
		}
	}
}
