/*
 * Downloads a web page, collects stream entries from its url_encoded_fmt_stream_map and
 * adaptive_fmts sections, and posts the entry that VideoStream.selectByQuality picks for the
 * configured quality as message 706. run does the request on its own thread, reads the whole body
 * into memory, closes the stream and connection, and only then parses. parseFormats locates both
 * sections, and parseStreamSection cuts each one at commas into pieces for VideoStream.parse. A
 * malformed URL gives message 706 with null; an already interrupted thread gets no message at all.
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
public class VideoAdaptiveFormatsTask extends SpeedTestTask {
	private String logTag = "RO.Videotest";
	private boolean valid = true;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private URL url = null;
	private TestConfig config = null;
	private final byte[] buffer;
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
	public VideoAdaptiveFormatsTask(Handler handler, String url, TestConfig config)
	{
		this.handler = handler;
		this.urlString = url;
		// The page is read in 128-byte chunks and collected in a ByteArrayOutputStream.
		this.buffer = new byte[128];
		this.config = config;
		try
		{
			// A malformed URL is recorded only through valid; run then posts null without touching
			// the network.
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
		// Starts empty, so if the read fails nothing is found and selectByQuality gets an empty
		// list.
		StringBuilder responseBuilder = new StringBuilder();
		if (Thread.currentThread() != null)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				if (this.valid)
				{
					try
					{
						// Each step catches its own exception and only clears valid, so the later
						// steps still run; if openConnection fails, calls on the null connection
						// throw and are absorbed by their own catches.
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
						// Sends a desktop browser User-Agent header with the request.
						this.connection
							.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");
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
						// read returns -1 at end of stream; a return of 0 would also stop the
						// loop.
						while (count > 0)
						{
							stream.write(this.buffer, 0, count);
							count = this.inputStream.read(this.buffer);
						}
						stream.flush();
						// Decoded with the platform default charset.
						String webPage = stream.toString();
						responseBuilder = new StringBuilder(webPage);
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
						if (this.inputStream != null)
						{
							try
							{
								this.inputStream.close();
							}
							catch (IOException e)
							{
								// do nothing
							}
						}
						// Disconnected before parsing, so parsing works only from the in-memory
						// copy of the page.
						if (this.connection != null)
						{
							this.connection.disconnect();
						}
					}
					// This runs even after a failed step; in that case the builder is still empty
					// and the list has no entries.
					List<VideoStream> streamList = parseFormats(responseBuilder);
					VideoStream selected = VideoStream.selectByQuality(streamList, this.config.getVideoQuality());
					this.handler.obtainMessage(706, selected).sendToTarget();
				}
				else
				{
					this.handler.obtainMessage(706, null).sendToTarget();
				}
			}
		}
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
	 * @return The streams found in the normal and adaptive stream lists
	 */
	private List<VideoStream> parseFormats(StringBuilder responseBuilder)
	{
		// Entries from both sections go into one list, those from the normal section first.
		List<VideoStream> streamList = new ArrayList<VideoStream>();

		// Parse normal stream list
		int streamMapStart = responseBuilder.indexOf("url_encoded_fmt_stream_map");
		parseStreamSection(streamList, responseBuilder, streamMapStart);

		// Parse adaptive stream list
		streamMapStart = responseBuilder.indexOf("adaptive_fmts");
		parseStreamSection(streamList, responseBuilder, streamMapStart);

		Logger.verbose("EXTRACT", "finished");
		return streamList;
	}

	/**
	 * Extracts individual quality streams
	 * 
	 * @param streamList
	 *            List the parsed streams are added to
	 * @param responseBuilder
	 *            Page content
	 * @param streamMapStart
	 *            Position of the section name
	 */
	private void parseStreamSection(List<VideoStream> streamList, StringBuilder responseBuilder, int streamMapStart)
	{
		// Moves from the section name to the next quote-colon-quote sequence, which opens the
		// value; if either the name or this sequence is missing, the position stays -1 and nothing
		// is added.
		streamMapStart = streamMapStart < 0 ? -1 : responseBuilder.indexOf("\":\"", streamMapStart);
		if ((streamMapStart > -1))
		{
			// Skips the three delimiter characters to the first character of the value.
			streamMapStart += 3;
			// The closing quote is searched for from ten characters into the value, so a quote
			// within that span is not taken as the end.
			int streamMapEnd = responseBuilder.indexOf("\"", streamMapStart + 10);
			if (streamMapEnd > -1)
			{
				int currentLocation = streamMapStart;
				int nextLocation;

				while ((currentLocation < streamMapEnd) && (currentLocation != -1))
				{
					// Each later entry starts at its comma. Example: value from 100 to a quote at
					// 160 with commas at 130 and 145 gives the pieces 100–130, 130–145 and
					// 145–160. A comma within ten characters of an entry's start is skipped and
					// stays inside that entry.
					nextLocation = responseBuilder.indexOf(",", currentLocation + 10);
					if ((nextLocation > -1) && (nextLocation < streamMapEnd))
					{
						// There are more stream url's
						streamList.add(VideoStream.parse(responseBuilder.substring(currentLocation, nextLocation)));
					}
					else
					{
						// Look for the end of the
						// section
						streamList
							.add(VideoStream.parse(responseBuilder.substring(currentLocation, streamMapEnd)));
					}
					// After the last entry, nextLocation is either past streamMapEnd, which ends
					// the while condition, or -1, which the break handles.
					currentLocation = nextLocation;
					if (nextLocation == -1)
					{
						break;
					}
				}
			}

		}
	}
}
