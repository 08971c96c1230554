package com.ixvoza.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.ixvoza.util.ActivityNavigator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask for downloading Base-64 encoded JSON file from the server. It contains a list of valid URLs. Each URL
 *  contains information which screen size and which language the text file is for.
 */
public class AboutUrlLoader extends AsyncTask
{

	/** message sent when a matching about page URL was found */
	public static final int			MSG_OK				= 200;
	/** message sent when no data could be downloaded */
	public static final int			MSG_INVALID_CONFIG	= 500;
	/** message sent when the downloaded data contains no valid matching URL */
	public static final int			MSG_INVALID_URLS	= 501;

	private static StringBuilder	aboutContent		= null;
	/**
	 * Default path, appended to the config server URL. It is static, so a configured path stays in
	 * effect for later loaders in the same process.
	 */
	private static String			aboutPagePath		= "/mobile_clients/misc/vf_netperform_v01/about.txt";

    private Handler             handler;
    private Context             context;

	/**
	 * Initialize loader with the target Handler and the device context.
	 * 
	 * @param handler Handler for result of loading
	 * @param context Device context for getting display metrics
	 */
	public AboutUrlLoader(Handler handler, Context context)
	{
        this.handler = handler;
        this.context = context;
		// Runs before execute, so the path is fixed before the download starts.
		readPagePathConfig();
	}

	/**
	 * Read config to get about page path.
	 */
	private void readPagePathConfig()
	{
		CoreConfig config = CoreMediator.getConfig();
		// Example: "misc/about.txt" becomes "/misc/about.txt". A null or blank value keeps the
		// current path.
		String pagePath = config.getAppExtra("app.vf_np_pm.about.page.path");
		if (pagePath != null)
			pagePath = pagePath.trim();
		if (pagePath != null && pagePath.length() > 0)
		{
			if (pagePath.startsWith("/"))
				aboutPagePath = pagePath;
			else
				aboutPagePath = "/" + pagePath;
		}
	}

	/**
	 * get URL to MTA server
	 * 
	 * @return url of core config
	 */
	private String getServerUrl()
	{
		CoreConfig config = CoreMediator.getConfig();
        String serverUrl;
        if (config != null)
        {
            serverUrl = config.getCfgUrl();
        }
        else
        {
            serverUrl = null;
        }
		return serverUrl;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// Stays null when no server URL is configured. No message is sent in that case.
		Boolean ret = null;
		// get server url from config
		String serverUrl = getServerUrl();
		if (serverUrl != null && serverUrl.length() != 0)
		{
			// open connection to URL
			String urlString = serverUrl + aboutPagePath;
			// Returns an empty array rather than null on failure, which the length check below
			// relies on.
			byte[] configData = downloadAboutData(urlString);

			// decode data
			if (configData.length == 0)
			{
				handler.sendEmptyMessage(MSG_INVALID_CONFIG);
			}
			else
			{
				// The payload is URL-safe Base64 text of UTF-8 JSON. Any decoding or parsing error
				// is reported as MSG_INVALID_URLS.
				try
				{
					// decode base64 data
					byte[] decodedData = Base64.decode(configData, Base64.URL_SAFE);

					// convert data to utf8 string
					String utf8Data = new String(decodedData,"UTF-8");

					// convert text to JSON
					JSONObject jsonData = new JSONObject(utf8Data);
					String url = findAboutUrl(jsonData);

					// check if an URL was found matching criterias
					if (url != null)
					{
						Bundle bundle = new Bundle();
						bundle.putString("com.ixvoza.about.url", url);

						// Sent from the worker thread. The Handler delivers it on the thread it
						// was created on.
						Message msg = new Message();
						msg.what = MSG_OK;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
					else
					{
						handler.sendEmptyMessage(MSG_INVALID_URLS);
					}
                }
                catch (Exception e)
                {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_INVALID_URLS);
				}
			}

			ret = true;
		}
		return ret;
	}

	/**
	 * Find url in received JSON data which fits the screen size and the local language of the device.
	 * 
	 * @param jsonData JSON data which was base64 decoded
	 * @return the first matching URL or null if none matches
	 */
	private String findAboutUrl(JSONObject jsonData)
	{
		// Each entry has the form "minW;maxW;minH;maxH;lang;url". The first entry whose criteria
		// all match wins, so array order sets priority. Example: "320;;;;en;" followed by a URL
		// matches any English device at least 320 wide.
		String url = null;

		if (jsonData.has("vf.netperform.about.urls"))
		{
			String urls[] = null;
			try
			{
				JSONArray urlArray = jsonData.getJSONArray("vf.netperform.about.urls");
				// Any error while reading the array discards the whole list, not only the faulty
				// entry.
				int n = urlArray.length();
				urls = new String[n];
				for (int i = 0; i < n; i++)
					urls[i] = urlArray.getString(i);
			}
            catch (Exception e)
            {
				urls = null;
				e.printStackTrace();
			}

			// return if no url found
			if (urls == null || urls.length == 0)
			{
				return url;
			}

			// Index 0 is compared as width and index 1 as height.
			int screen_sizes[] = ActivityNavigator.getScreenSize(context);
			int screenWidth = screen_sizes[0];
			int screenHeight = screen_sizes[1];
			String lang = getDeviceLanguage();

			try
            {
                int n = urls.length;
                for (int i = 0; i < n; i++)
                {
					// split line into its parameters, the last one is the URL
					String[] parameters = urls[i].split(";");

					// Entries with fewer than six fields are skipped and extra fields are ignored.
					// A URL containing ';' is cut apart by the split.
					if (parameters != null && parameters.length != 0)
					{
						// Get all values and URL
						if (parameters.length >= 6)
                        {
							// values
							String s_min_screen_width;
							// An empty or non-numeric bound stays null, meaning no limit on that
							// side.
							Integer min_screen_width = null;
							try
                            {
								s_min_screen_width = parameters[0];
								if (s_min_screen_width.length() > 0) min_screen_width = Integer.valueOf(s_min_screen_width);
                            }
                            catch (Exception e)
                            {
								// invalid number: criterion stays unset
							}

							String s_max_screen_width;
							Integer max_screen_width = null;
							try
                            {
								s_max_screen_width = parameters[1];
								if (s_max_screen_width.length() > 0) max_screen_width = Integer.valueOf(s_max_screen_width);
                            }
                            catch (Exception e)
                            {
								// invalid number: criterion stays unset
							}

							String s_min_screen_height;
							Integer min_screen_height = null;
							try
                            {
								s_min_screen_height = parameters[2];
								if (s_min_screen_height.length() > 0) min_screen_height = Integer.valueOf(s_min_screen_height);
                            }
                            catch (Exception e)
                            {
								// invalid number: criterion stays unset
							}

							String s_max_screen_height;
							Integer max_screen_height = null;
							try
                            {
								s_max_screen_height = parameters[3];
								if (s_max_screen_height.length() > 0) max_screen_height = Integer.valueOf(s_max_screen_height);
                            }
                            catch (Exception e)
                            {
								// invalid number: criterion stays unset
							}

							String s_lang = null;
							try
                            {
								// An empty language field matches every device language.
								s_lang = parameters[4].trim();
								if (s_lang.length() == 0)
									s_lang = null;
                            }
                            catch (Exception e)
                            {
								// no language restriction
                            }

                            // URL
                            String foundUrl = null;
                            try
                            {
                                // new URL checks only syntax and a known protocol. A malformed
                                // value makes the entry unusable.
                                foundUrl = parameters[5];
                                // validate URL
                                new URL(foundUrl);
                            }
                            catch (Exception e)
                            {
                                foundUrl = null;
                            }

                            // check if criterias matches
                            if (foundUrl != null)
                            {
                                // Bounds are inclusive: width 720 passes a minimum of 720. If
                                // either language is unknown, language does not restrict the
                                // match.
                                if ((min_screen_width == null || screenWidth >= min_screen_width) &&
                                        (max_screen_width == null || screenWidth <= max_screen_width) &&
                                        (min_screen_height == null || screenHeight >= min_screen_height) &&
                                        (max_screen_height == null || screenHeight <= max_screen_height) &&
                                        (s_lang == null || lang == null || (s_lang != null && lang != null && lang
                                            .equalsIgnoreCase(s_lang))))
                                {
                                    url = foundUrl;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // no matching URL
            }
        }

        return url;
    }

    /**
     * Return the on application set language.
     *
     * @return the language code or null if there is no context
     */
    private String getDeviceLanguage()
    {
        return context != null ? context.getResources().getConfiguration().locale.getLanguage() : null;
    }

	/**
	 * Download data from server.
	 *
	 * @param urlString URL to download
	 * @return the downloaded bytes, empty if the download failed
	 */
	private byte[] downloadAboutData(String urlString)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try
		{
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// 10 s for connecting and 10 s per read.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			in = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			while (read > 0)
			{
				outputStream.write(buffer, 0, read);
				read = in.read(buffer);
			}
			outputStream.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// On failure, the bytes read so far, often none, are returned. A partial download then
		// fails decoding and is reported as MSG_INVALID_URLS.
		return outputStream.toByteArray();
	}

	/**
	 * Return the last downloaded about content.
	 * 
	 * @return about page content
	 */
	public static StringBuilder getAboutContent()
	{
		return aboutContent;
	}
}
