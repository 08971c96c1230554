/*
 * Extends the speed-test configuration with a battery limit and a video URL, kept in the inherited
 * store under the same keys used in JSON; loadFromJson and toJson let the parent handle its own
 * keys first.
 */
package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.TestConfig;

import org.json.JSONObject;

public class AutoSpeedConfig extends TestConfig
{
	public AutoSpeedConfig(JSONObject jsonObject)
	{
		super();
		loadFromJson(jsonObject);
	}

	public AutoSpeedConfig()
	{
		super();

	}

	@Override
	public String getTestType()
	{
		return "automatic";
	}

	public int getBatteryLimit()
	{
		return getInt("tm.core.st.auto.battlimit", -1);
	}

	public void setBatteryLimit(final int aLimit)
	{
		put("tm.core.st.auto.battlimit", aLimit);
	}

	public String getVideoUrl()
	{
		return getString("core.st.video.utl", "");
	}

	public void setVideoUrl(String aUrl)
	{
		put("core.st.video.utl", aUrl);
	}

	@Override
	public void loadFromJson(JSONObject aCfg)
	{
		super.loadFromJson(aCfg);
		// An absent key leaves the current value unchanged instead of resetting it to the default
		// of -1 or "".
		if (aCfg.has("tm.core.st.auto.battlimit"))
		{
			setBatteryLimit(aCfg.optInt("tm.core.st.auto.battlimit", -1));
		}
		if (aCfg.has("core.st.video.utl"))
		{
			setVideoUrl(aCfg.optString("core.st.video.utl", ""));
		}
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject retval = super.toJson();
		// A null from the parent is returned as is; a failed put is counted and the partial object
		// is still returned.
		if (retval != null)
		{
			try
			{
				retval.put("tm.core.st.auto.battlimit", getBatteryLimit());
				retval.put("core.st.video.utl", getVideoUrl());
			}
			catch (Exception ex)
			{
				 CoreMediator.countException(ex);
			}
		}
		return retval;
	}

	public void appendTo(StringBuilder aTarget)
	{
		aTarget.append("stCfg{")
				.append("bl{").append(getBatteryLimit()).append("}")
				.append("vUrl{").append(getVideoUrl()).append("}");

		aTarget.append("}");
	}


}
