/*
 * Holds the data-connection test settings in the inherited ConfigStore under "tm.core.data.*"
 * keys, with -1 as the default for every numeric setting and ALL as the default connection type.
 * JSON carries the connection type as its ordinal and the excluded radio technologies as one
 * pipe-joined string, while the store keeps them as a string array. parseExcludedRats and
 * joinExcludedRats convert between the two forms. appendTo writes the same values in a nested
 * brace form for compact reports.
 */
package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.ConfigStore;

import org.json.JSONObject;

public class DataConfig extends ConfigStore
{


	public DataConfig() {
	}

	public DataConfig(JSONObject jsonConfig)
	{
		loadFromJson(jsonConfig);
	}


	public enum ConnectionType
	{
		MOBILE,
		WIFI,
		ALL
	}
	/**
	 * ALL is the third constant, so the stored default ordinal is 2.
	 */
	private static final int defaultConnType = ConnectionType.ALL.ordinal();
	private static final String[] emptyStrings = new String[0];

	public void setConnType(ConnectionType aType)
	{
		put("tm.core.data.conn.type", aType.ordinal());
	}

	public ConnectionType getConnType()
	{
		// An ordinal outside 0..2 makes the array index throw.
		return ConnectionType.values()[getInt("tm.core.data.conn.type", defaultConnType)];
	}

	public void setBatteryLimit(final int aLimit)
	{
		put("tm.core.data.battlimit", aLimit);
	}

	public int getBatteryLimit()
	{
		return getInt("tm.core.data.battlimit", -1);
	}

	public void setTimeout(final int aTimeout)
	{
		put("tm.core.data.timeout", aTimeout);
	}

	public int getTimeout()
	{
		return getInt("tm.core.data.timeout", -1);
	}

	public void setRatSubtype(int aSubType)
	{
		put("tm.core.data.conn.rat.subtype", aSubType);
	}

	public int getRatSubtype()
	{
		return getInt("tm.core.data.conn.rat.subtype", -1);
	}

	public void setRatFamily(int aFamily)
	{
		put("tm.core.data.conn.rat.familiy", aFamily);
	}

	public int getRatFamily()
	{
		return getInt("tm.core.data.conn.rat.familiy", -1);
	}

	public void setTransDelay(final long aDelay)
	{
		put("tm.core.data.conn.trans.delay", aDelay);
	}

	public long getTransDelay()
	{
		return getLong("tm.core.data.conn.trans.delay", -1L);
	}

	public void setExcludedRats(int[] aRats)
	{
		if (aRats != null)
		{
			// Each id is stored as its decimal string; a null array leaves the stored value
			// unchanged, while an empty one stores an empty array.
			String[] stringValues = new String[aRats.length];

			if (aRats.length > 0)
			{
				for (int i = 0; i < aRats.length; i++)
				{
					stringValues[i] = String.valueOf(aRats[i]);
				}
			}

			put("tm.core.data.rat.excl", stringValues);
		}
	}

	public int[] getExcludedRats()
	{
		String[] stringValue = getStringArray("tm.core.data.rat.excl", emptyStrings);

		int[] excludedRats = new int[stringValue.length];

		if (stringValue.length > 0)
		{
			for (int i = 0; i < stringValue.length; i++)
			{
				// Throws NumberFormatException if a stored entry is not a decimal integer.
				excludedRats[i] = Integer.valueOf(stringValue[i]);
			}
		}
		return excludedRats;
	}

	private void parseExcludedRats(String aValues)
	{
		// An empty string leaves any previously stored exclusions in place.
		if (aValues.length() > 0)
		{
			// The pipe is escaped because split takes a regular expression. For example, "3|7"
			// becomes {3, 7}, is stored as {"3", "7"}, and joinExcludedRats later returns "3|7"
			// again.
			String[] strValues = aValues.split("\\|");
			if (strValues.length > 0)
			{
				int[] excludedRats = new int[strValues.length];

				for (int i = 0; i < strValues.length; i++)
				{
					excludedRats[i] = new Integer(strValues[i]);
				}

				setExcludedRats(excludedRats);
			}
		}
	}

	private String joinExcludedRats()
	{
		String joinedValue = new String();

		int[] excludedRats = getExcludedRats();

		if (excludedRats.length > 0)
		{
			for (int i = 0; i < excludedRats.length; i++)
			{
				if (i == 0)
					joinedValue = joinedValue + String.valueOf(excludedRats[i]);
				else
					joinedValue = joinedValue + "|" + String.valueOf(excludedRats[i]);
			}
		}


		return joinedValue;
	}

	public void loadFromJson(JSONObject aCfg)
	{
		try
		{
			// Any exception stops the remaining keys. A bad connection-type ordinal therefore
			// skips everything after it, while a malformed exclusion list, handled last, leaves
			// the other values already applied.
			if (aCfg != null && aCfg.length() > 0)
			{
				if (aCfg.has("tm.core.data.conn.type"))
				{
					setConnType(ConnectionType.values()[aCfg.optInt("tm.core.data.conn.type", defaultConnType)]);
				}

				if (aCfg.has("tm.core.data.timeout"))
				{
					setTimeout(aCfg.optInt("tm.core.data.timeout", -1));
				}

				if (aCfg.has("tm.core.data.conn.rat.subtype"))
				{
					setRatSubtype(aCfg.optInt("tm.core.data.conn.rat.subtype", -1));
				}

				if (aCfg.has("tm.core.data.conn.rat.familiy"))
				{
					setRatFamily(aCfg.optInt("tm.core.data.conn.rat.familiy", -1));
				}

				if (aCfg.has("tm.core.data.conn.trans.delay"))
				{
					setTransDelay(aCfg.optLong("tm.core.data.conn.trans.delay", -1L));
				}

				if (aCfg.has("tm.core.data.battlimit"))
				{
					setBatteryLimit(aCfg.optInt("tm.core.data.battlimit", -1));
				}

				if (aCfg.has("tm.core.data.rat.excl"))
				{
					parseExcludedRats(aCfg.optString("tm.core.data.rat.excl"));
				}
			}
		}
		catch (Exception ex)
		{
			 CoreMediator.countException(ex);
		}
	}

	public JSONObject toJson()
	{
		JSONObject retval = new JSONObject();
		try
		{
			retval.put("tm.core.data.conn.type", getConnType().ordinal());
			retval.put("tm.core.data.timeout", getTimeout());
			retval.put("tm.core.data.conn.rat.subtype", getRatSubtype());
			retval.put("tm.core.data.conn.rat.familiy", getRatFamily());
			retval.put("tm.core.data.conn.trans.delay", getTransDelay());
			retval.put("tm.core.data.battlimit", getBatteryLimit());
			retval.put("tm.core.data.rat.excl", joinExcludedRats());
		}
		catch (Exception ex)
		{
			CoreMediator.countException(ex);
		}
		return retval;
	}

	public void appendTo(StringBuilder aTarget)
	{
		// With defaults the output is dataCfg{ct{2}cto{-1}sub{-1}fam{-1}del{-1}bl{-1}excl{}}.
		aTarget.append("dataCfg{")
			.append("ct{").append(getConnType().ordinal()).append("}")
			.append("cto{").append(getTimeout()).append("}")
			.append("sub{").append(getRatSubtype()).append("}")
			.append("fam{").append(getRatFamily()).append("}")
			.append("del{").append(getTransDelay()).append("}")
			.append("bl{").append(getBatteryLimit()).append("}")
			.append("excl{").append(joinExcludedRats()).append("}");
		aTarget.append("}");
	}


}
