/*
 * Static helpers for byte arrays: a linear search for one byte value, and lowercase two-digit hex
 * encoding.
 */
package com.lanberio.util;

public class ByteUtils
{
	/**
	 * Returns -1 when the byte is absent or startpos is at or past the end; a negative startpos
	 * throws.
	 */
	public static int indexOfByte(byte[] source, int startpos, byte search)
	{
		int index = -1;
		for (int i = startpos; i < source.length; i++)
		{
			if (source[i] == search)
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			// Pads values below 16 so each byte yields two digits; {0x0A, 0xFF} gives "0aff".
			if ((data[i] & 0xFF) < 16)
			{
				sb.append("0");
			}
			sb.append(Long.toString(data[i] & 0xFF, 16));
		}
		return sb.toString();
	}

}
