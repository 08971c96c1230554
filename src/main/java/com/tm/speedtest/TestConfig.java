package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.ConfigStore;

import org.json.JSONObject;

import java.net.URI;

/**
 * Switches and targets of one speed test. The system property netperform.server, when set, names
 * the speed-test server and gives the ping host, the HTTP-ping URL and the video page on it.
 */
public class TestConfig extends ConfigStore
{
	private static final String KEY_CONFIG_ID = "tm.core.st.cfg.id";
	private static final String KEY_DOWNLOAD = "tm.core.st.dl";
	private static final String KEY_UPLOAD = "tm.core.st.ul";
	private static final String KEY_PING = "tm.core.st.ping";
	private static final String KEY_PING_HTTP = "tm.core.st.ping.http";
	private static final String KEY_WEB = "tm.core.st.web";
	private static final String KEY_WEB_FORCED = "tm.core.st.web.force";
	private static final String KEY_VIDEO = "tm.core.st.video";
	private static final String KEY_FEEDBACK = "tm.core.st.fb";
	private static final String KEY_AUTOSTART = "tm.core.st.autostart";
	private static final String KEY_SAVE = "tm.core.st.save";
	private static final String KEY_LOG = "tm.core.st.log";
	private static final String KEY_SKIP_PING = "tm.core.st.ping.skip";
	private static final String KEY_NOTIFY = "tm.core.st.notify";
	private static final String KEY_PING_HOST = "tm.core.st.ping.host";
	private static final String KEY_PING_HTTP_URL = "tm.core.st.ping.http.url";
	private static final String KEY_VIDEO_RES = "tm.core.st.video.res";
	private static final String KEY_VIDEO_QUALITY = "tm.core.st.video.qual";

	/**
	 * Switches are carried as 1/0 in JSON, like the call config's mute flag.
	 */
	private static final String[] switchKeys = { KEY_DOWNLOAD, KEY_UPLOAD, KEY_PING, KEY_PING_HTTP, KEY_WEB,
			KEY_WEB_FORCED, KEY_VIDEO, KEY_FEEDBACK, KEY_AUTOSTART, KEY_SAVE, KEY_LOG, KEY_SKIP_PING, KEY_NOTIFY };

	public TestConfig()
	{
	}

	/**
	 * "manual" here; an automatic test's config says "automatic".
	 */
	public String getTestType()
	{
		return "manual";
	}

	public int getConfigId()
	{
		return getInt(KEY_CONFIG_ID, 0);
	}

	public boolean isDownloadEnabled()
	{
		return getBoolean(KEY_DOWNLOAD, true);
	}

	public void setDownloadEnabled(boolean enabled)
	{
		put(KEY_DOWNLOAD, enabled);
	}

	public boolean isUploadEnabled()
	{
		return getBoolean(KEY_UPLOAD, true);
	}

	public void setUploadEnabled(boolean enabled)
	{
		put(KEY_UPLOAD, enabled);
	}

	public boolean isIcmpPingEnabled()
	{
		return getBoolean(KEY_PING, true);
	}

	public void setPingEnabled(boolean enabled)
	{
		put(KEY_PING, enabled);
	}

	public boolean isHttpPingEnabled()
	{
		return getBoolean(KEY_PING_HTTP, true);
	}

	public void setHttpEnabled(boolean enabled)
	{
		put(KEY_PING_HTTP, enabled);
	}

	public boolean isWebDownloadEnabled()
	{
		return getBoolean(KEY_WEB, false);
	}

	/**
	 * A forced web download runs whatever the download and upload results were.
	 */
	public boolean isWebDownloadForced()
	{
		return getBoolean(KEY_WEB_FORCED, false);
	}

	public boolean isVideoEnabled()
	{
		return getBoolean(KEY_VIDEO, false);
	}

	public boolean isFeedbackEnabled()
	{
		return getBoolean(KEY_FEEDBACK, false);
	}

	public void setFeedbackEnabled(boolean enabled)
	{
		put(KEY_FEEDBACK, enabled);
	}

	/**
	 * With autostart the runner begins on its own once the server config is loaded (message 1000);
	 * without it, dispatchPhase(9) begins the run.
	 */
	public boolean isAutoStart()
	{
		return getBoolean(KEY_AUTOSTART, true);
	}

	public void setAutoStart(boolean autoStart)
	{
		put(KEY_AUTOSTART, autoStart);
	}

	/**
	 * Whether a successful run is added to the history.
	 */
	public boolean isSaveResultEnabled()
	{
		return getBoolean(KEY_SAVE, true);
	}

	public void setLogEnabled(boolean enabled)
	{
		put(KEY_LOG, enabled);
	}

	public void setSkipPing(boolean skip)
	{
		put(KEY_SKIP_PING, skip);
	}

	public void setNotify(boolean notify)
	{
		put(KEY_NOTIFY, notify);
	}

	/**
	 * The base URL of the speed-test server from netperform.server (no trailing slash), or null
	 * when the property is unset and the server list decides.
	 */
	public String getServerUrl()
	{
		String server = System.getProperty("netperform.server");
		return (server != null && server.length() > 0) ? server : null;
	}

	/**
	 * The host of netperform.server when set, otherwise the configured one or the core config's
	 * ping target.
	 */
	public String getPingHost()
	{
		String server = getServerUrl();
		if (server != null)
		{
			return URI.create(server).getHost();
		}
		return getString(KEY_PING_HOST, CoreMediator.getConfig().getPingTarget());
	}

	/**
	 * server/ping when netperform.server is set, otherwise the configured URL or the ping host's
	 * root page.
	 */
	public String getHttpPingUrl()
	{
		String server = getServerUrl();
		if (server != null)
		{
			return server + "/ping";
		}
		return getString(KEY_PING_HTTP_URL, "http://" + getPingHost() + "/");
	}

	/**
	 * The page the video stream is looked up on; with netperform.server set, the same page on
	 * that server.
	 */
	public String getVideoPageUrl()
	{
		String server = getServerUrl();
		return (server != null ? server : "https://www.youtube.com") + "/watch?v=ebK6obHRgSg";
	}

	/**
	 * 5 and 6 look the stream up in the page's stream map only, others also in its adaptive
	 * formats.
	 */
	public int getVideoResolution()
	{
		return getInt(KEY_VIDEO_RES, 0);
	}

	/**
	 * A VideoTest.VideoQuality ordinal, or 1 to 5 for the adaptive lookup.
	 */
	public int getVideoQuality()
	{
		return getInt(KEY_VIDEO_QUALITY, VideoTest.VideoQuality.MOBILE_HQ.ordinal());
	}

	/**
	 * Only keys present in aCfg are applied; the rest keep their current values.
	 */
	public void loadFromJson(JSONObject aCfg)
	{
		try
		{
			if (aCfg != null && aCfg.length() > 0)
			{
				for (String key : switchKeys)
				{
					if (aCfg.has(key))
					{
						put(key, aCfg.optInt(key, 0) == 1);
					}
				}
				if (aCfg.has(KEY_CONFIG_ID))
				{
					put(KEY_CONFIG_ID, aCfg.optInt(KEY_CONFIG_ID, 0));
				}
				if (aCfg.has(KEY_VIDEO_RES))
				{
					put(KEY_VIDEO_RES, aCfg.optInt(KEY_VIDEO_RES, 0));
				}
				if (aCfg.has(KEY_VIDEO_QUALITY))
				{
					put(KEY_VIDEO_QUALITY, aCfg.optInt(KEY_VIDEO_QUALITY, 0));
				}
				if (aCfg.has(KEY_PING_HOST))
				{
					put(KEY_PING_HOST, aCfg.optString(KEY_PING_HOST));
				}
				if (aCfg.has(KEY_PING_HTTP_URL))
				{
					put(KEY_PING_HTTP_URL, aCfg.optString(KEY_PING_HTTP_URL));
				}
			}
		}
		catch (Exception ex)
		{
			CoreMediator.countException(ex);
		}
	}

	/**
	 * Writes the switches as 1/0 with their current values, and the other keys that are set, so
	 * loadFromJson reads the result back.
	 */
	public JSONObject toJson()
	{
		JSONObject retval = new JSONObject();
		try
		{
			retval.put(KEY_DOWNLOAD, isDownloadEnabled() ? 1 : 0);
			retval.put(KEY_UPLOAD, isUploadEnabled() ? 1 : 0);
			retval.put(KEY_PING, isIcmpPingEnabled() ? 1 : 0);
			retval.put(KEY_PING_HTTP, isHttpPingEnabled() ? 1 : 0);
			retval.put(KEY_WEB, isWebDownloadEnabled() ? 1 : 0);
			retval.put(KEY_WEB_FORCED, isWebDownloadForced() ? 1 : 0);
			retval.put(KEY_VIDEO, isVideoEnabled() ? 1 : 0);
			retval.put(KEY_FEEDBACK, isFeedbackEnabled() ? 1 : 0);
			retval.put(KEY_AUTOSTART, isAutoStart() ? 1 : 0);
			retval.put(KEY_SAVE, isSaveResultEnabled() ? 1 : 0);
			retval.put(KEY_LOG, getBoolean(KEY_LOG, false) ? 1 : 0);
			retval.put(KEY_SKIP_PING, getBoolean(KEY_SKIP_PING, false) ? 1 : 0);
			retval.put(KEY_NOTIFY, getBoolean(KEY_NOTIFY, false) ? 1 : 0);
			retval.put(KEY_CONFIG_ID, getConfigId());
			retval.put(KEY_VIDEO_RES, getVideoResolution());
			retval.put(KEY_VIDEO_QUALITY, getVideoQuality());
			retval.putOpt(KEY_PING_HOST, getString(KEY_PING_HOST, null));
			retval.putOpt(KEY_PING_HTTP_URL, getString(KEY_PING_HTTP_URL, null));
		}
		catch (Exception ex)
		{
			CoreMediator.countException(ex);
		}
		return retval;
	}
}
