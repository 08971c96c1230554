package com.tm.prefs;

import android.content.SharedPreferences;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

/**
 * Wraps a SharedPreferences.Editor so that writes with a null or empty key are reported to
 * CoreMediator instead of being passed on. Values accumulate in the wrapped editor and reach
 * storage only when commit is called. The no-argument constructor targets PrefStore's shared
 * store, and the other constructor targets any given store.
 */
public class PrefsEditor {
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public PrefsEditor(){
		prefs = PrefStore.getPrefs();
		editor = prefs.edit();
	}
	
	public PrefsEditor(SharedPreferences prefs){
		super();
		this.prefs = prefs;
		editor = this.prefs.edit();
	}
	
	public void putString(String key, String value){
		// A null or empty key is not written. It is counted as an exception through reportNullKey,
		// and the value is dropped.
		if(editor != null && key != null && key.length() > 0){
			editor.putString(key, value);
		}
		else {
			reportNullKey(key, value);
		}
	}
	public void putInt(String key, int value){
		if(editor != null && key != null && key.length() > 0){
			editor.putInt(key, value);
		}
		else {
			reportNullKey(key, value);
		}
	}
	public void putLong(String key, long value){
		if(editor != null && key != null && key.length() > 0){
			editor.putLong(key, value);
		}
		else {
			reportNullKey(key, value);
		}
	}
	public void putFloat(String key, float value){
		if(editor != null && key != null && key.length() > 0){
			editor.putFloat(key, value);
		}
		else {
			reportNullKey(key, value);
		}
	}
	public void putBoolean(String key, boolean value){
		if(editor != null && key != null && key.length() > 0){
			editor.putBoolean(key, value);
		}
		else {
			reportNullKey(key, value);
		}
	}
	public void remove(String key){
		// Unlike the put methods, a bad key is ignored here without being reported.
		if(editor != null && key != null && key.length() > 0){
			editor.remove(key);
		}
	}
	/**
	 * Returns the editor's synchronous commit result, or false when there is no editor. Callers
	 * that ignore the result cannot tell that a write failed.
	 */
	public boolean commit(){
		boolean result = false;
		if(editor != null){
			Logger.verbose("TMLocalPreferencesEditor", "commit " + System.currentTimeMillis());
			result = editor.commit();
		}
		else {
			Logger.verbose("TMLocalPreferencesEditor", "can not commit " + System.currentTimeMillis());
		}
		return result;
	}
	
	private void reportNullKey(String key, Object value){
		CoreMediator.countException(new NullPointerException("key or value have to be referenced - key: " + key + " value: " + value + " editor: " + editor));
	}	
}
