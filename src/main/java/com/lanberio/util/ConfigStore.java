/*
 * Untyped key/value store with typed getters. Each getter returns the default when the key is
 * absent, the stored value is null, or the value has the wrong type.
 */
package com.lanberio.util;

import java.util.HashMap;

public class ConfigStore {

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value)
	{
		values.put(key, value);
	}

	public String getString(String key, String defaultValue)
	{
		String defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			// A failed cast is swallowed here, so a mismatched type silently yields the default.
			try
			{
				defVal = (String) val;
			}
			catch (Exception e)
			{
			}
		}

		return defVal;
	}

	/**
	 * Only an Integer value is accepted. A stored Long, for example, falls back to the default.
	 */
	public int getInt(String key, int defaultValue)
	{
		int defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			try
			{
				defVal = (Integer) val;
			}
			catch (Exception e)
			{
			}
		}

		return defVal;
	}

	/**
	 * Any Number is widened, so a stored Integer 5 returns 5L.
	 */
	public long getLong(String key, long defaultValue)
	{
		long defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			try
			{
				defVal = ((Number) val).longValue();
			}
			catch (Exception e)
			{
			}
		}

		return defVal;
	}

	public double getDouble(String key, double defaultValue)
	{
		double defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			try
			{
				// Also accepts any Number subtype.
				defVal = ((Number) val).doubleValue();
			}
			catch (Exception e)
			{
			}
		}
		return defVal;
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		boolean defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			try
			{
				defVal = (Boolean) val;
			}
			catch (Exception e)
			{
			}
		}
		return defVal;
	}

	public String[] getStringArray(String key, String[] defaultValue)
	{
		String[] defVal = defaultValue;
		Object val = values.get(key);
		if (val != null)
		{
			try
			{
				defVal = (String[]) val;
			}
			catch (Exception e)
			{
			}
		}
		return defVal;
	}
}
