/*
 * Downloads a web page, splits its url_encoded_fmt_stream_map section into entries for
 * VideoStream.parse, and posts one entry as message 706. With two or more entries, MOBILE_HQ gets
 * the first and MOBILE_LQ the second, and any other quality gets null. With one entry, that entry
 * is sent whatever the quality; with none, null is sent. The page text is passed from run to
 * parseStreamMap through responseBuilder, so the read must finish before parsing. An already
 * interrupted thread gets no message.
 */
package com.tm.speedtest;

import android.os.Handler;

import com.lanberio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Task for obtaining the list of available video streams, for given URL
 */
public class VideoStreamListTask extends SpeedTestTask {
	private String logTag = "RO.Videotest";
	private boolean valid = true;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private URL url = null;
	private StringBuilder responseBuilder;
	private final byte[] buffer;
	private TestConfig config;
	private final Handler handler;
	private final String urlString;

	/**
	 * Task constructor
	 * 
	 * @param handler
	 *            Handler receiving the selected stream
	 * @param url
	 *            Page URL
	 * @param config
	 *            Test configuration holding the video quality
	 */
	public VideoStreamListTask(Handler handler, String url, TestConfig config)
	{
		this.handler = handler;
		this.urlString = url;
		this.buffer = new byte[128];
		// Stays empty if the read fails, and parseStreamMap then finds no entries.
		this.responseBuilder = new StringBuilder();
		this.config = config;
		try
		{
			this.url = new URL(url);
		}
		catch (MalformedURLException e)
		{
			this.valid = false;
		}
	}

	@Override
	public void run()
	{
		long startTime = System.currentTimeMillis();
		if (Thread.currentThread() != null)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				if (this.valid)
				{
					try
					{
						// Each step only clears valid on failure and run carries on; after a
						// failed openConnection, the calls on the null connection throw and their
						// own catches absorb them.
						this.connection = (HttpURLConnection) this.url.openConnection();
					}
					catch (Exception e)
					{
						this.valid = false;
					}

					try
					{
						this.connection.setRequestMethod("GET");
					}
					catch (Exception e)
					{
						this.valid = false;
					}

					try
					{
						this.connection.connect();
					}
					catch (Exception e)
					{
						this.valid = false;
					}

					ByteArrayOutputStream stream = null;
					try
					{
						int count;

						stream = new ByteArrayOutputStream();
						this.inputStream = this.connection.getInputStream();
						count = this.inputStream.read(this.buffer);
						while (count > 0)
						{
							stream.write(this.buffer, 0, count);
							count = this.inputStream.read(this.buffer);
						}
						stream.flush();
						String webPage = stream.toString();
						// The page is decoded with the platform default charset.
						this.responseBuilder = new StringBuilder(webPage);
					}
					catch (Exception e)
					{
						this.valid = false;
					}
					finally
					{
						if (stream != null)
						{
							try
							{
								stream.close();
							}
							catch (IOException e)
							{
								// do nothing
							}
						}
					}
					List<VideoStream> streamList = parseStreamMap();
					// The stream and connection are closed only after parsing; the page is already
					// held in responseBuilder by then.
					if (this.inputStream != null)
					{
						try
						{
							this.inputStream.close();
						}
						catch (Exception e)
						{
							// do nothing
						}
					}
					if (this.connection != null)
					{
						this.connection.disconnect();
					}
					// Example: with three entries and MOBILE_LQ the second entry is sent, and with
					// one entry and MOBILE_LQ the first is sent.
					if ((streamList != null) && (streamList.size() >= 2))
					{
						// Quality is compared by enum ordinal: DEFAULT is 0, MOBILE_HQ is 1 and
						// MOBILE_LQ is 2.
						if (this.config.getVideoQuality() == VideoTest.VideoQuality.MOBILE_HQ.ordinal())
						{
							this.handler.obtainMessage(706, streamList.get(0))
								.sendToTarget();
						}
						else
						{
							if (this.config.getVideoQuality() == VideoTest.VideoQuality.MOBILE_LQ.ordinal())
							{
								this.handler.obtainMessage(706, streamList.get(1))
									.sendToTarget();
							}
							else
							{
								this.handler.obtainMessage(706, null).sendToTarget();
							}
						}
					}
					else
					{
						if ((streamList != null) && (streamList.size() > 0))
						{
							this.handler.obtainMessage(706, streamList.get(0))
								.sendToTarget();
						}
						else
						{
							this.handler.obtainMessage(706, null).sendToTarget();
						}
					}
				}
				else
				{
					this.handler.obtainMessage(706, null).sendToTarget();
				}
			}
		}
		long endTime = System.currentTimeMillis();
	}

	@Override
	public void cancel()
	{
		this.valid = false;
		if (this.inputStream != null)
		{
			try
			{
				this.inputStream.close();
			}
			catch (Exception e)
			{
				// do nothing
			}
		}
		if (this.connection != null)
		{
			this.connection.disconnect();
		}

	}

	/**
	 * Parse the list of streams from the page content
	 * 
	 * @return The streams found in the stream map
	 */
	private List<VideoStream> parseStreamMap()
	{
		List<VideoStream> streamList = new ArrayList<VideoStream>();

		int streamMapStart = this.responseBuilder.indexOf("url_encoded_fmt_stream_map");
		if (streamMapStart > -1)
		{
			// The value is taken to begin four characters after the first colon following the
			// section name.
			streamMapStart = this.responseBuilder.indexOf(":", streamMapStart) + 4;
		}

		if ((streamMapStart > -1))
		{
			// The end of the value is the next backslash followed by a quote, searched from ten
			// characters into the value; a missing section name leaves -1, so nothing is parsed.
			int streamMapEnd = this.responseBuilder.indexOf("\\\"", streamMapStart + 10);
			if (streamMapEnd > -1)
			{
				int currentLocation = streamMapStart;
				int nextLocation;

				while ((currentLocation < streamMapEnd) && (currentLocation != -1))
				{
					// Same comma splitting as before. Example: start 50, end 90 and commas at 70
					// and 75 give the pieces 50–70 and 70–90. The comma at 75 is skipped because
					// the search starts at 80.
					nextLocation = this.responseBuilder.indexOf(",", currentLocation + 10);
					if ((nextLocation > -1) && (nextLocation < streamMapEnd))
					{
						// There are more stream url's
						streamList.add(VideoStream.parse(this.responseBuilder.substring(currentLocation, nextLocation)));
					}
					else
					{
						// Look for the end of the
						// url_encoded_fmt_stream_map
						// section
						streamList.add(VideoStream.parse(this.responseBuilder.substring(currentLocation, streamMapEnd)));
					}
					currentLocation = nextLocation;
					if (nextLocation == -1)
					{
						break;
					}
				}
			}

		}

		Logger.verbose("EXTRACT", "finished");
		return streamList;
	}
}
