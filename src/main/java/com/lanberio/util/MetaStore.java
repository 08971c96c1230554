package com.lanberio.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.PersistentMessage.Persistence;
import com.lanberio.util.PersistentMessage.SendMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * This class is responsible for collecting meta information entries and
 * persisting them upon request
 */
public class MetaStore implements Handler.Callback
{
	/** Message handler id for writing data files persistently on a file system */
	private static final int MESSAGE_WRITE_FILESYSTEM = 101284;

	int totalSize = 0;

	private static final String SEP_DELIMITER = "{";
	private static final String END_DELIMITER = "}";
	private static final String V_ATTRIB = "v";
	private static final String MPSH_TAG = "MPSH";
	private static final String MESSAGES_FILE = "ro_extmeta.dat";
	private static final Object LOCK = new Object();

	private Context context;
	private Handler handler;

	private boolean enabled = false;

	private List<PersistentMessage> messages = null;

	public MetaStore()
	{
		totalSize = 0;
		messages = new ArrayList<PersistentMessage>();
		context = CoreMediator.getContext();
		handler = new Handler(this);
		CoreConfig config = CoreMediator.getConfig();
		if (config != null) {
			this.enabled = config.isMsgTransUser();
		}
		loadPersisted();
	}

	/**
	 * Append the representation of the currently registered messages to a
	 * {@link StringBuilder} object.
	 * 
	 * @param store
	 *            {@link StringBuilder} object to append data to
	 */
	public void appendMessages(StringBuilder store)
	{
		synchronized (LOCK) {
			if (store != null) {
				String messagesText = serializeMessages();
				if (messagesText != null && messagesText.length() > 0) {
					store.append(messagesText);
				}
				pruneTransient();
			}
		}
	}

	private void pruneTransient() {
		if (messages != null && !messages.isEmpty()) {
			List<PersistentMessage> sticky = new ArrayList<PersistentMessage>();
			// keep only sticky messages
			for (PersistentMessage p : messages) {
				if (p.sendMode == SendMode.TO_EACH_MESSAGE) {
					sticky.add(p);
				}
			}
			// delete persisted
			deletePersisted();
			messages.clear();
			if (sticky != null && !sticky.isEmpty()) {
				this.messages = sticky;
				persistAll();
			}
		}
	}

	private String serializeMessages()
	{
		String serialized = "";
		if (messages != null && !messages.isEmpty())
		{
			StringBuilder s = new StringBuilder();
			s.append(MPSH_TAG + SEP_DELIMITER);
			// write version
			s.append(V_ATTRIB + SEP_DELIMITER + "1" + END_DELIMITER);
			for (PersistentMessage m : messages) {
				s.append(m.serialize());
			}
			s.append(END_DELIMITER);
			serialized = s.toString();
		}
		return (serialized);
	}

	private void persistAll()
	{
		deletePersisted();
		for (PersistentMessage m : messages) {
			if (m.persistence == Persistence.PERSISTENT) {
				persistMessage(m);
			}
		}
	}

	private void persistMessage(PersistentMessage m)
	{
		byte[] akey, body;
		akey = m.key.getBytes();
		body = m.value.getBytes();
		// extra byte for storing send mode
		byte[] output = new byte[body.length + 1];
		// store send mode
		output[0] = (byte) m.sendMode.ordinal();
		// store msg body
		System.arraycopy(body, 0, output, 1, body.length);
		byte[] chunk = ByteCipher.buildChunk(akey, output);
		if (chunk != null && this.handler != null) {
			this.handler.obtainMessage(MESSAGE_WRITE_FILESYSTEM, chunk).sendToTarget();
		}
	}

	private void loadPersisted()
	{
		// Run async
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				// read chunks from file
				try {
					byte[] encrypted = ByteCipher.readFile(MESSAGES_FILE);
					if (encrypted != null && encrypted.length > 0) {
						HashMap<String, ByteArrayOutputStream> contents = ByteCipher.parseChunks(encrypted);
						if (contents != null) {
							Iterator<Entry<String, ByteArrayOutputStream>> i = contents.entrySet().iterator();
							while (i.hasNext()) {
								Entry<String, ByteArrayOutputStream> e = i.next();
								try {
									// process each message
									PersistentMessage m = new PersistentMessage();
									m.persistence = Persistence.PERSISTENT;
									m.key = e.getKey();
									byte[] arr = e.getValue().toByteArray();
									// read flags
									byte conf = arr[0];
									m.sendMode = SendMode.values()[conf];
									// copy content minus send mode byte
									byte[] content = new byte[arr.length - 1];
									System.arraycopy(arr, 1, content, 0, content.length);
									m.value = new String(content);
									// add message
									synchronized (LOCK) {
										if (messages != null) {
											messages.add(m);
										}
										totalSize += m.getTotalLength();
									}
								} catch (Exception ex) {
									CoreMediator.countException(ex);
								}
							}
						}
					}
				} catch (Exception e) {
					CoreMediator.countException(e);
				}
				return null;
			}
		}.execute();
	}

	private void deletePersisted()
	{
		context.deleteFile(MESSAGES_FILE);
	}

	@Override
	public boolean handleMessage (Message msg) {
		try{
			switch (msg.what) {
				case MESSAGE_WRITE_FILESYSTEM:
					byte[] ch = (byte[]) msg.obj;
					if (ch != null) {
						ByteCipher.appendToFile(ch, MESSAGES_FILE);
					}
					break;
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
		return false;
	}
}
