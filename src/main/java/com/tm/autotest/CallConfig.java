/*
 * Holds the settings of a call test in the inherited ConfigStore under fixed keys, and applies a
 * default on each read: call type, outgoing duration and number, incoming numbers and duration,
 * mute and battery limit. fromJson passes only the keys present in a JSON object through the
 * setters, and toJson writes all seven keys back in the same encoding, so the two round-trip.
 * appendDescription renders a compact summary that shows either the outgoing or the incoming
 * fields, depending on the call type. Exceptions during conversion are counted through
 * CoreMediator and not rethrown.
 */
package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.ConfigStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

public class CallConfig extends ConfigStore
{
	/**
	 * The call type is stored as an int ordinal, so its default is kept as an ordinal too.
	 */
	private static final int defaultCallTypeOrdinal = CallType.MO_CALL.ordinal();
	/**
	 * Default for incoming numbers is a one-element array, so callers reading it always get at
	 * least one entry.
	 */
	private static final String[] defaultNumbers = new String[]
	{
		""	
	};
	
	
	public CallConfig()
	{
	}
	
	public CallConfig(JSONObject json)
	{		
		fromJson(json);	
	}
		
	/**
	 * Stored by ordinal, so reordering the CallType constants changes the meaning of values that
	 * are already saved.
	 */
	public void setCallType(CallType type)
	{
		this.put("tm.core.call.gen", type.ordinal());
	}
	
	
	public CallType getCallType()
	{
		// The stored int is used directly as an index into CallType.values(); with two constants
		// only 0 and 1 map to a type.
		return CallType.values()[this.getInt("tm.core.call.gen",
				defaultCallTypeOrdinal)];
	}
	
	
	public void setMoDuration(long value)
	{
		this.put("tm.core.call.mo.dur", value);
	}
	
	
	public long getMoDuration()
	{
		return this.getLong("tm.core.call.mo.dur", 0);
	}
	
	
	public void setMoNumber(String value)
	{
		this.put("tm.core.call.mo.num", value);
	}
	
	
	public String getMoNumber()
	{
		return this.getString("tm.core.call.mo.num", "");
	}
	
	
	public void setMtNumbers(String[] value)
	{
		this.put("tm.core.call.mt.num", value);
	}
	
	
	public String[] getMtNumbers()
	{
		return this.getStringArray("tm.core.call.mt.num", defaultNumbers);
	}
	
	
	public void setMtDuration(long value)
	{
		this.put("tm.core.call.mt.dur", value);
	}
	
	
	public long getMtDuration()
	{
		return this.getLong("tm.core.call.mt.dur", 0);
	}
	
	
	public void setMute(boolean b)
	{
		this.put("tm.core.call.mute", b);
	}
	
	
	public boolean isMute()
	{
		return this.getBoolean("tm.core.call.mute", false);
	}
		
	
	/**
	 * -1 is returned when no limit has been set.
	 */
	public int getBatteryLimit()
	{
		return this.getInt("tm.core.call.battlimit", -1);
	}
	
	
	public void setBatteryLimit(int percent)
	{
		this.put("tm.core.call.battlimit", percent);
	}
	
	
	/**
	 * Null or empty JSON leaves the store as it is; otherwise each present key overwrites its
	 * setting, and absent keys keep their current or default value. An exception stops the
	 * remaining keys and is counted.
	 */
	public void fromJson(JSONObject json)
	{
		try
		{
		if (json != null && json.length() > 0)
		{
			 if (json.has("tm.core.call.gen"))
				 setCallType(CallType.values()[json.optInt("tm.core.call.gen", defaultCallTypeOrdinal)]);
			 
			 if (json.has("tm.core.call.mo.dur"))
				 setMoDuration(json.optLong("tm.core.call.mo.dur", 0));
			 
			 if (json.has("tm.core.call.mo.num"))
				 setMoNumber(json.optString("tm.core.call.mo.num", ""));
		    	
			 if (json.has("tm.core.call.mt.dur"))		    
				 setMtDuration(json.optLong("tm.core.call.mt.dur", 0));
			 
			 // The inner try makes a malformed number list reset only the incoming numbers to the
			 // default, so the later keys are still applied.
			 if (json.has("tm.core.call.mt.num"))
			 {
			 	try
			 	{			 		
			 		// The numbers come as a JSON array, as toJson writes them. Anything else falls
			 		// back to the default numbers.
			 		JSONArray numbers = json.getJSONArray("tm.core.call.mt.num");
			 		String[] mtNumbers = new String[numbers.length()];
			 		for (int i = 0; i < mtNumbers.length; i++)
			 			mtNumbers[i] = numbers.getString(i);
			 		setMtNumbers(mtNumbers);
			 	}
			 	catch (Exception e)
			 	{
			 		setMtNumbers(defaultNumbers);	
			 	}
			 }
			 
			 // Mute is encoded as an int, matching toJson's 1 or 0; any value other than 1 means
			 // not muted.
			 if (json.has("tm.core.call.mute"))
				 setMute(json.optInt("tm.core.call.mute") == 1);
			 
			 if (json.has("tm.core.call.battlimit"))
				 setBatteryLimit(json.optInt("tm.core.call.battlimit", -1));
		}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}
	
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
	    
		try
		{
			json.put("tm.core.call.gen", getCallType().ordinal());
			json.put("tm.core.call.mo.dur", getMoDuration());
			json.put("tm.core.call.mo.num", getMoNumber());
			json.put("tm.core.call.mt.dur", getMtDuration());
			// The array is wrapped in a JSONArray so that fromJson can read it back with
			// getJSONArray.
			json.put("tm.core.call.mt.num", new JSONArray(Arrays.asList(getMtNumbers())));
			json.put("tm.core.call.mute", isMute() ? 1 : 0);
			json.put("tm.core.call.battlimit", getBatteryLimit());
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		
		return json;
	}
	
	
	/**
	 * Example: an outgoing call, muted, with limit 20, duration 30000 and number 123 appends
	 * callCfg{ct{0}mute{1}bl{20}dur{30000}msisdn{123}}.
	 */
	public void appendDescription(StringBuilder sb)
	{
		sb.append("callCfg{");		
		    sb.append("ct{").append(getCallType().ordinal()).append("}");
		    sb.append("mute{").append(isMute() ? 1 : 0).append("}");
		    sb.append("bl{").append(getBatteryLimit()).append("}");
		    // Any type other than MO_CALL reports the incoming duration and the full number array.
		    if (getCallType() == CallType.MO_CALL)
		    {
		    	sb.append("dur{").append(getMoDuration()).append("}");
		    	sb.append("msisdn{").append(getMoNumber()).append("}");	    
		    }
		    else
		    {
		    	sb.append("dur{").append(getMtDuration()).append("}");
		    	sb.append("msisdn{").append(Arrays.toString(getMtNumbers())).append("}");	 
		    }
	    sb.append("}");
	}
	
	
	public enum CallType
	{
		MO_CALL, 
		MT_CALL;
	}
}
