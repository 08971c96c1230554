package com.lanberio.util;

import android.content.Context;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The app's data and protocol encoding: the keyed scramble of stored blobs, configs and message
 * bodies, hashes, compression, the chunk files, and the small readers and writers around them.
 * Whatever one side writes with it, the other side reads back with it.
 */
public final class ByteCipher
{
	/** The key the store, the prefs and the configs use. */
	private static final long STORE_KEY = -8526607216885045059L;

	/** Characters of a message header (scheme, size, flags, "A3", body length) before its body. */
	private static final int HEADER_LENGTH = 20;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public enum FormatType
	{
		INTEGER
	}

	/**
	 * Scrambles length bytes of data from offset in place. The same call with the same key
	 * restores them, so decrypt is the same operation.
	 */
	public static void encrypt(byte[] data, int offset, int length, long key)
	{
		long state = (key == 0) ? STORE_KEY : key;
		for (int i = offset; i < offset + length; i++)
		{
			// xorshift64* keystream, one byte per step
			state ^= state >>> 12;
			state ^= state << 25;
			state ^= state >>> 27;
			data[i] ^= (byte) ((state * 2685821657736338717L) >>> 56);
		}
	}

	public static void decrypt(byte[] data, int offset, int length, long key)
	{
		encrypt(data, offset, length, key);
	}

	/**
	 * Scrambles a text of hex digits into hex digits of the same length.
	 */
	public static String encrypt(String hexText, long key)
	{
		byte[] bytes = fromHex(hexText);
		encrypt(bytes, 0, bytes.length, key);
		return ByteUtils.toHex(bytes).toUpperCase();
	}

	/**
	 * The key of a message body comes from the message header that precedes it (scheme, size,
	 * flags and body length), which travels in clear, so the receiver can derive it again.
	 */
	public static long deriveKey(String message)
	{
		String header = message.length() > HEADER_LENGTH ? message.substring(0, HEADER_LENGTH) : message;
		long key = 0xcbf29ce484222325L;
		for (int i = 0; i < header.length(); i++)
		{
			key ^= header.charAt(i);
			key *= 0x100000001b3L;
		}
		return key;
	}

	/**
	 * @param type 0: MD5 of the text, 1: the first 8 bytes of its SHA-256 (a device id)
	 * @return lower-case hex digits
	 */
	public static String hash(String text, int type)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance(type == 0 ? "MD5" : "SHA-256").digest(text.getBytes(UTF8));
			if (type != 0)
			{
				byte[] shortDigest = new byte[8];
				System.arraycopy(digest, 0, shortDigest, 0, shortDigest.length);
				digest = shortDigest;
			}
			return ByteUtils.toHex(digest);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		return "";
	}

	/**
	 * @return a scrambled copy of data
	 */
	public static byte[] encode(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		byte[] copy = data.clone();
		encrypt(copy, 0, copy.length, STORE_KEY);
		return copy;
	}

	public static byte[] decode(byte[] data)
	{
		return encode(data);
	}

	/**
	 * Appends value to the formatter as a varint (7 bits a byte, the high bit set on all but the
	 * last), each byte as two hex digits, so values written one after another can be read apart.
	 *
	 * @return length plus the number of bytes written
	 */
	public static byte encode(Formatter formatter, long value, byte length)
	{
		int written = 0;
		do
		{
			int part = (int) (value & 0x7F);
			value >>>= 7;
			formatter.format("%02x", Integer.valueOf(value != 0 ? part | 0x80 : part));
			written++;
		}
		while (value != 0);
		return (byte) (length + written);
	}

	public static String format(long value, FormatType type)
	{
		return Long.toString(value);
	}

	/**
	 * @param withZone true adds the time zone offset, as DateUtil.formatTimestamp writes it
	 * @return the time in milliseconds as hex digits
	 */
	public static String formatTime(long timestamp, boolean withZone)
	{
		return withZone ? DateUtil.formatTimestamp(timestamp) : Long.toHexString(timestamp);
	}

	public static byte[] compress(byte[] data)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
		{
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws Exception
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			while (!inflater.finished())
			{
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					throw new Exception("Truncated compressed data");
				}
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * A chunk is the key's length (2 bytes), the key, the value's length (4 bytes) and the value,
	 * scrambled with the store key.
	 */
	public static byte[] buildChunk(byte[] key, byte[] value)
	{
		byte[] chunk = new byte[2 + key.length + 4 + value.length];
		chunk[0] = (byte) (key.length >> 8);
		chunk[1] = (byte) key.length;
		System.arraycopy(key, 0, chunk, 2, key.length);
		int pos = 2 + key.length;
		for (int shift = 24; shift >= 0; shift -= 8)
		{
			chunk[pos++] = (byte) (value.length >> shift);
		}
		System.arraycopy(value, 0, chunk, pos, value.length);
		encrypt(chunk, 0, chunk.length, STORE_KEY);
		return chunk;
	}

	/**
	 * Reads the chunks buildChunk wrote one after another. The values of chunks with the same key
	 * are joined in the order they were written. A cut-off last chunk is left out.
	 */
	public static HashMap<String, ByteArrayOutputStream> parseChunks(byte[] data)
	{
		HashMap<String, ByteArrayOutputStream> chunks = new HashMap<String, ByteArrayOutputStream>();
		int pos = 0;
		while (pos + 2 <= data.length)
		{
			byte[] keyLength = { data[pos], data[pos + 1] };
			encrypt(keyLength, 0, 2, STORE_KEY);
			int keySize = ((keyLength[0] & 0xFF) << 8) | (keyLength[1] & 0xFF);
			if (pos + 2 + keySize + 4 > data.length)
			{
				break;
			}
			byte[] head = new byte[2 + keySize + 4];
			System.arraycopy(data, pos, head, 0, head.length);
			encrypt(head, 0, head.length, STORE_KEY);
			int valueSize = 0;
			for (int i = 2 + keySize; i < head.length; i++)
			{
				valueSize = (valueSize << 8) | (head[i] & 0xFF);
			}
			if (valueSize < 0 || pos + head.length + valueSize > data.length)
			{
				break;
			}
			byte[] chunk = new byte[head.length + valueSize];
			System.arraycopy(data, pos, chunk, 0, chunk.length);
			encrypt(chunk, 0, chunk.length, STORE_KEY);
			String key = new String(chunk, 2, keySize);
			ByteArrayOutputStream value = chunks.get(key);
			if (value == null)
			{
				value = new ByteArrayOutputStream();
				chunks.put(key, value);
			}
			value.write(chunk, head.length, valueSize);
			pos += chunk.length;
		}
		return chunks;
	}

	/**
	 * @return the content of the app's private file, or null when there is none
	 */
	public static byte[] readFile(String fileName)
	{
		Context context = CoreMediator.getContext();
		if (context == null || !context.getFileStreamPath(fileName).exists())
		{
			return null;
		}
		try
		{
			FileInputStream in = context.openFileInput(fileName);
			try
			{
				return readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		return null;
	}

	/**
	 * Appends data to the app's private file while the file stays within maxSize bytes.
	 */
	public static void writeFile(byte[] data, String fileName, int maxSize)
	{
		Context context = CoreMediator.getContext();
		if (context != null && context.getFileStreamPath(fileName).length() + data.length <= maxSize)
		{
			appendToFile(data, fileName);
		}
	}

	public static void appendToFile(byte[] data, String fileName)
	{
		try
		{
			FileOutputStream out = CoreMediator.getContext().openFileOutput(fileName, Context.MODE_APPEND);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	/**
	 * GETs url with the timeout for connecting and reading.
	 *
	 * @return the body, or an empty array when the request fails
	 */
	public static byte[] download(String url, int timeoutMs)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = connection.getInputStream();
				try
				{
					return readAll(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException("RO.ByteCipher", e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return new byte[0];
	}

	/**
	 * Reads speed-test servers from a JSON array of "id;url;count;label" entries.
	 */
	public static ServerEndpoint[] parseServers(String servers)
	{
		try
		{
			JSONArray entries = new JSONArray(servers);
			ServerEndpoint[] result = new ServerEndpoint[entries.length()];
			for (int i = 0; i < result.length; i++)
			{
				String[] fields = entries.getString(i).split(";", -1);
				result[i] = new ServerEndpoint(Integer.parseInt(fields[0].trim()), fields[1], Integer.parseInt(fields[2].trim()), fields[3]);
			}
			return result;
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		return new ServerEndpoint[0];
	}

	/**
	 * @return the value under key as text (an array as its JSON text), or fallback when it is missing
	 */
	public static String optString(JSONObject json, String key, String fallback)
	{
		Object value = json.opt(key);
		return value != null ? value.toString() : fallback;
	}

	private static byte[] fromHex(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
