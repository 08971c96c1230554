package com.lanberio.util;

import android.util.Base64;

/**
 * Represents a single message entry that can be persisted
 */
public class PersistentMessage
{
	public enum SendMode
	{
		/**
		 * The message is sent only once
		 */
		ONLY_ONCE,
		/**
		 * The message is added to every message sent to the server
		 */
		TO_EACH_MESSAGE
	}

	public enum Persistence
	{
		/**
		 * The message is transient in memory
		 */
		NON_PERSISTENT,
		/**
		 * The message is preserved in a file
		 */
		PERSISTENT
	}
	/**
	 * The message object's name
	 */
	public String key = "";
	/**
	 * The message object's data
	 */
	public String value = "";
	/**
	 * The determination when to send the message
	 */
	public SendMode sendMode = SendMode.ONLY_ONCE;
	/**
	 * Determines whether the message should be saved within a device internal
	 * storage
	 */
	public Persistence persistence = Persistence.NON_PERSISTENT;

	/**
	 * Get the total length of key and value strings
	 * 
	 * @return Length of key string plus the length of value string
	 */
	public int getTotalLength()
	{
		return key.length() + value.length();
	}

	/**
	 * Convert message to serialized form
	 * 
	 * @return key followed by the Base64 encoded value in braces
	 **/
	public String serialize()
	{
		return key + "{" + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP) + "}";
	}
}
