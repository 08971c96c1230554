/*
 * Keeps attempt, success and failure counts for each task id in preferences. record adds the id to
 * a list stored as one '|'-joined string, then adds one to the counter for the event. flush reads
 * that list back, removes every per-id key and the list itself, and commits once.
 */
package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Count task attempts, success or fail. Keep data in Prefs only.
 *
 */
public class TaskCounter
{
	public static enum CounterEvent {
		ATTEMPT, SUCCESS, FAIL
	}


	/**
	 * The main object that takes care of persistence.
	 */
	private PrefsEditor prefs;

	// keys
	private String keyCounterSet = "KEY_CNT_KEYSET";
	private String typePrefix = "CNT_TYPE_";
	private String successPrefix = "CNT_SUCCESS_";
	private String attemptPrefix = "CNT_ATTEMPT_";
	private String failPrefix = "CNT_FAIL_";
	private String[] names = new String[0];


	TaskCounter()
	{
		prefs = new PrefsEditor();
	}


	void record(AutoTestTask task, CounterEvent event)
	{
		if (task != null) {
			addTaskId(task.id);

			// Keys are the prefix plus the id; for example, id 42 uses "CNT_TYPE_42" and
			// "CNT_SUCCESS_42".
			String idx = String.valueOf(task.id);
			// type
			prefs.putInt(typePrefix + idx, task.getType().ordinal());

			// success
			if (event == CounterEvent.SUCCESS) {
				// A missing key starts at 0, so the first success stores 1.
				int sc = PrefStore.getInt(successPrefix + idx, 0) + 1;
				prefs.putInt(successPrefix + idx, sc);
			}

			// attempts
			if (event == CounterEvent.ATTEMPT) {
				int ac = PrefStore.getInt(attemptPrefix + idx, 0) + 1;
				prefs.putInt(attemptPrefix + idx, ac);
			}

			// fail
			if (event == CounterEvent.FAIL) {
				int fc = PrefStore.getInt(failPrefix + idx, 0) + 1;
				prefs.putInt(failPrefix + idx, fc);
			}

			// Each call commits its writes, so the next record reads the updated count.
			prefs.commit();
		}
	}


	void flush()
	{
		List<Long> ids = loadTaskIds();
		// When no ids are stored, nothing is removed or committed.
		if (ids != null && !ids.isEmpty()) {
			for (long idx : ids) {
				prefs.remove(typePrefix + idx);
				prefs.remove(successPrefix + idx);
				prefs.remove(attemptPrefix + idx);
				prefs.remove(failPrefix + idx);
			}

			prefs.remove(keyCounterSet);
			prefs.commit();
		}
	}


	private void addTaskId(long id)
	{
		List<Long> ids = loadTaskIds();
		if (!ids.contains(id)) {
			ids.add(id);
			saveTaskIds(ids);
		}
	}


	private List<Long> loadTaskIds()
	{
		// Stored as ids joined by '|', such as "12|15|42"; a single id has no separator, and any
		// part that is not a number is counted and skipped.
		String s = PrefStore.getString(keyCounterSet, "");
		List<Long> ls = new ArrayList<Long>();
		if (s.length() > 0) {
			if (s.contains("|")) {
				String[] spl = s.split("\\|");
				for (String p : spl) {
					try {
						ls.add(Long.valueOf(p));
					} catch (NumberFormatException e) {
						CoreMediator.countException(e);
					}
				}
			}
			else {
				try {
					ls.add(Long.valueOf(s));
				} catch (NumberFormatException e) {
					CoreMediator.countException(e);
				}
			}
		}
		return ls;
	}


	private void saveTaskIds(List<Long> ls)
	{
		// An empty list is not written, so this method never clears a stored list.
		if (ls != null && !ls.isEmpty()) {
			String s = new String();

			// construct
			for (int i = 0; i < ls.size(); i++) {
				// For example, [12, 15] becomes "12|15".
				if (i == 0) {
					s = String.valueOf(ls.get(i));
				}
				else {
					s += "|" + String.valueOf(ls.get(i));
				}
			}

			// save
			prefs.putString(keyCounterSet, s);
			prefs.commit();
		}
	}
}
