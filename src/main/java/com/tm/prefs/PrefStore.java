/*
 * Persists the monitoring component's settings, counters, timestamps and random identifiers in one
 * SharedPreferences file whose name comes from CoreMediator's config. getPrefs opens that file
 * lazily and caches it in a static field, and PrefsEditor's default constructor calls getPrefs
 * too, so all reads and writes in this class use the same store. Single values go through typed
 * get helpers and private put helpers that each commit one key. Grouped records, meaning SIM info,
 * radio stats and transmission counters, are read into holder objects and written back in one
 * commit. Paired getters and setters must use identical key strings, and the random ids are
 * created on first read.
 */
package com.tm.prefs;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.PhoneActivityLog;
import com.lanberio.util.ByteUtils;

import java.security.SecureRandom;
import java.util.Random;

public class PrefStore {
	private static SharedPreferences prefs = null;
	
	/**
	 * Opened once on first use and cached. The context and config therefore must be available from
	 * CoreMediator before any preference is read or written. Mode 0 is private mode.
	 */
	static SharedPreferences getPrefs(){
		if(prefs == null){
			final String prefStoreName = CoreMediator.getConfig().getPreferencesName();		
			prefs = CoreMediator.getContext().getSharedPreferences(prefStoreName, 0);
		}
		return prefs;		
	}
	
	public static int getInt(String key, int defaultValue){
		return getPrefs().getInt(key, defaultValue);
	}
	private static void putInt(String key, int value){
		// Each put helper uses a new editor and commits synchronously. Setting several keys this
		// way means several separate disk writes, not one atomic change.
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}

	public static long getLong(String key, long defaultValue){
		return getPrefs().getLong(key, defaultValue);
	}
	private static void putLong(String key, long value){
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putLong(key, value);
		prefsEditor.commit();
	}
	
	public static String getString(String key, String defaultValue){
		return getPrefs().getString(key, defaultValue);
	}
	private static void putString(String key, String value){
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}
	
	public static boolean getBoolean(String key, boolean defaultValue){
		return getPrefs().getBoolean(key, defaultValue);
	}
	private static void putBoolean(String key, boolean value){
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}
	
	public static Long getLastRilLogAppend(){
		// Returns -1 when no append time has been stored yet.
		return getLong("PREFKEY_LAST_RIL_LOG_APPEND", -1L);				
	}
	public static void setLastRilLogAppend(Long lastRilLogAppend) {
		putLong("PREFKEY_LAST_RIL_LOG_APPEND", lastRilLogAppend);	
	}
	
	public static Long getLastCallLogAppend(){
		return getLong("PREFKEY_LAST_CALL_LOG_APPEND", -1L);				
	}
	public static void setLastCallLogAppend(Long lastCallLogAppend) {
		putLong("PREFKEY_LAST_CALL_LOG_APPEND", lastCallLogAppend);	
	}	
	
	public static String getLastNrHash() {
		return getString("PREFKEY_LAST_NR_HASH", null);
	}
	public static void setLastNrHash(String hash){
		putString("PREFKEY_LAST_NR_HASH", hash);
	}
	
	public static Long getLastNrHashTimestamp() {
		return getLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
	}
	public static void setLastNrHashTimestamp(Long timestamp) {
		putLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", timestamp);
	}
	
	public static String getUnknownTetheringInterface() {
		return getString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);		
	}
	public static void setUnknownTetheringInterface(String interfaceName) {
		putString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", interfaceName);
	}
	
	public static int getLastCallDuration(){
		return getInt("PREFKEY_DURATION_LAST_CALL", 0);
	}
	public static void setLastCallDuration(int duration){
		putInt("PREFKEY_DURATION_LAST_CALL", duration);	
	}
	
	// Returns null when no opt-in/out value has been stored yet
	public static Boolean getOptInOut(){
		// -4242 is only a marker for "never stored". Any stored value greater than zero means
		// opted in and zero or less means opted out. For example, setOptInOut(1) makes this return
		// true, setOptInOut(0) makes it return false, and before any call it returns null.
		final int flag = getInt("KEY_OPT_INOUT", -4242);
		return flag == -4242 ? null : flag > 0;
	}
	public static void setOptInOut(int inOut){
		putInt("KEY_OPT_INOUT", inOut);
	}
	
	public static void setSpeedtestNumMobile(int speedtestNumMobile){
		putInt("KEY_SPEEDTEST_NUM_MOBILE", speedtestNumMobile);
	}
	public static int getSpeedtestNumMobile(){
		return getInt("KEY_SPEEDTEST_NUM_MOBILE", 0);
	}
	public static void setSpeedtestNumWifi(int speedtestNumWifi){
		putInt("KEY_SPEEDTEST_NUM_WIFI", speedtestNumWifi);
	}
	public static int getSpeedtestNumWifi(){
		return getInt("KEY_SPEEDTEST_NUM_WIFI", 0);
	}
	public static void setSpeedtestTs(long speedtestTs){
		putLong("KEY_SPEEDTEST_TS", speedtestTs);
	}
	public static long getSpeedtestTs(){
		return getLong("KEY_SPEEDTEST_TS", 0L);
	}
	public static void setNumMessagesTs(long numMsgsTs){
		putLong("KEY_NUM_MESSAGES_TS", numMsgsTs);	
	}
	public static long getNumMessagesTs(){
		return getLong("KEY_NUM_MESSAGES_TS", 0L);
	}
	public static void setNumMessages(int numMessages){
		putInt("KEY_NUM_MESSAGES", numMessages);	
	}
	public static int getNumMessages(){
		return getInt("KEY_NUM_MESSAGES", 0);
	}
	public static void setSeverityTs(long severityTs){
		putLong("KEY_SEVERITY_TS", severityTs);	
	}
	public static long getSeverityTs(){
		return getLong("KEY_SEVERITY_TS", 0L);
	}
	public static void setSeverity(int severity){
		putInt("KEY_SEVERITY", severity);	
	}
	public static int getSeverity(){
		return getInt("KEY_SEVERITY", 0);
	}
	public static int getSpeedtestCountMobile(){
		return getInt("KEY_SPEEDTEST_COUNT_MOBILE", 0);
	}
	public static void setSpeedtestCountMobile(int count){
		putInt("KEY_SPEEDTEST_COUNT_MOBILE", count);
	}
	public static int getSpeedtestCountWifi(){
		return getInt("KEY_SPEEDTEST_COUNT_WIFI", 0);
	}
	public static void setSpeedtestCountWifi(int count){
		putInt("KEY_SPEEDTEST_COUNT_WIFI", count);
	}
	public static int getSpeedtestDay(){
		return getInt("KEY_SPEEDTEST_DAY", 0);	
	}
	public static void setSpeedtestDay(int day){
		putInt("KEY_SPEEDTEST_DAY", day);
	}
	
	public static long getEngineeringMode(){
		// The value is stored as an int and widened to long on return.
		return getInt("KEY_ENABLE_ENGINEERING_MODE", 0);
	}	
	public static long getFriendlyUserMode(){
		return getInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
	}
	public static long getVideoTestMode(){
		return getInt("KEY_VIDEO_TEST_MODE", 0);
	}
	
	public static String getCustomerSetDomain(){
		return getString("PREFKEY_CUSTOMER_SET_DOMAIN", "");
	}
	
	public static boolean isDisplayOn(){
		return getBoolean("PREFKEY_DISPLAY_ON", true);
	}
	public static void setDisplayOn(boolean isDisplayOn){
		putBoolean("PREFKEY_DISPLAY_ON", isDisplayOn);
	}
	
	public static long getTxAggregate(){
		return getLong("tx.l.aggmp", 0L);
	}
	public static void setTxAggregate(long txAggregate){
		putLong("tx.l.aggmp", txAggregate);
	}
	
	public static String getDeviceId() {
		return getString("KEY_DEVICE_ID", ""); 
	}	
	public static void setDeviceId(String deviceId) {
		putString("KEY_DEVICE_ID", deviceId);
	}
	
	public static String getRandomId2() {
		String rid2 = getString("KEY_RANDOM_ID_2", "");
		// The id is created lazily. An absent or empty stored value causes 8 SecureRandom bytes to
		// be hex-encoded and saved, so later calls return the same id until resetRandomIds clears
		// it.
		if (TextUtils.isEmpty(rid2)) {
			Random r = new SecureRandom();
			byte[] rbuf = new byte[8];
			r.nextBytes(rbuf);
			rid2 = ByteUtils.toHex(rbuf);
			putString("KEY_RANDOM_ID_2", rid2);
		}
		return rid2;
	}
	public static void setSchemeId(int schemeId){
		putInt("KEY_SCEME_ID", schemeId);
	}

	// Parses the hex random id; longer ids are split into a high and a low 32 bit half
	public static Long getRandomId2Long(){
		Long rid2Long = null;
		String rid2String = getRandomId2();
		if (rid2String != null) {
			// For ids longer than 8 characters, the first 8 hex digits form the high 32 bits and
			// the rest form the low bits. For example "0000000100000002" gives (1 << 32) | 2 =
			// 4294967298, while "ffffffff00000000" sets the sign bit and gives -4294967296.
			if (rid2String.length() > 8) {
				String s1 = rid2String.substring(0, 8);
				String s2 = rid2String.substring(8);
				long v1 = Long.parseLong(s1, 16) << 32;
				long v2 = Long.parseLong(s2, 16);
				rid2Long = v1 | v2;
			} 
			else {
				rid2Long = Long.parseLong(rid2String, 16);
			}
		}
		return rid2Long;
	}
	
	public static String getRandomId3() {
		String rid3 = getString("KEY_RANDOM_ID_3", "");
		if (TextUtils.isEmpty(rid3)) {
			Random r = new SecureRandom();
			byte[] rbuf = new byte[8];
			r.nextBytes(rbuf);
			rid3 = ByteUtils.toHex(rbuf);
			putString("KEY_RANDOM_ID_3", rid3);
		}
		return rid3;
	}
	
	public static String getRandomId1() {
		String rid1 = getString("KEY_RANDOM_ID_1", "");
		if (TextUtils.isEmpty(rid1)) {
			Random r = new SecureRandom();
			byte[] rbuf = new byte[8];
			r.nextBytes(rbuf);
			rid1 = ByteUtils.toHex(rbuf);
			putString("KEY_RANDOM_ID_1", rid1);
		}
		return rid1;
	}
	
	/**
	 * Writes empty strings rather than removing the keys, which is enough because each
	 * getRandomIdN regenerates on an empty value. All three ids are cleared in a single commit,
	 * and new values appear only when each getter is next called.
	 */
	public static void resetRandomIds(){
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putString("KEY_RANDOM_ID_1", "");
		prefsEditor.putString("KEY_RANDOM_ID_2", "");
		prefsEditor.putString("KEY_RANDOM_ID_3", "");
		prefsEditor.commit();
	}
	
	public static long getAppFeedbackTs(){
		return getLong("KEY_APP_FEEDBACK_TS", 0L);
	}
	public static void setAppFeedbackTs(long timestamp){
		putLong("KEY_APP_FEEDBACK_TS", timestamp);
	}
	
	public static void setDeviceRootState(boolean isRooted) {
		 putBoolean("KEY_DEVICE_ROOT_STATE", isRooted);
	}
	public static boolean isDeviceRootState() {
		return getBoolean("KEY_DEVICE_ROOT_STATE", false);
	}
	
	public static int getLastVersionCode() {
		return getInt("KEY_LAST_VERSION_CODE", 0);
	}
	public static void setLastVersionCode(int lastVersionCode) {
		putInt("KEY_LAST_VERSION_CODE", lastVersionCode);
	}
	
	// Returns the current SIM info and stores it if it differs from the stored one
	public static SimInfo loadSimInfo(TelephonyManager telephonyManager) {
		SimInfo previous = new SimInfo();
		SharedPreferences prefs = getPrefs();
		// Keys never written read back as the placeholder "empty_pref". On a first run the stored
		// record therefore differs from any real SIM, and the current values get saved.
		previous.operator = prefs.getString("simop", "empty_pref");
		previous.operatorName = prefs.getString("simopname", "empty_pref");
		previous.countryIso = prefs.getString("simcountryiso", "empty_pref");
		if(telephonyManager != null ){
			SimInfo current = new SimInfo();
			current.operator = telephonyManager.getSimOperator();
			current.operatorName = telephonyManager.getSimOperatorName();
			current.countryIso = telephonyManager.getSimCountryIso();
			// Only a non-empty operator code is stored, and only when at least one of the three
			// fields differs from the stored ones. If the SIM reports nothing, or the manager is
			// null, the previously stored values are returned unchanged.
			if(current.operator != null && current.operator.length() > 0 && !current.sameAs(previous)){
				PrefsEditor editor = new PrefsEditor();
				editor.putString("simop", current.operator);
				editor.putString("simopname", current.operatorName);
				editor.putString("simcountryiso", current.countryIso);
				editor.commit();
				previous = current;
			}
		}
		return previous;
	}
	
	public static PhoneActivityLog loadRadioStats(){
		PhoneActivityLog radioStats = new PhoneActivityLog();	
		final SharedPreferences prefs = getPrefs();		
		// startTime, activeSeconds and mpCount are only read here. They are persisted by
		// saveStats, whereas this method writes back just the two reset counters and the
		// elapsed-time marker.
		radioStats.startTime = prefs.getLong("prf.lt", 0L);
		radioStats.activeSeconds = prefs.getInt("prf.ut", 0);
		radioStats.resetCount = prefs.getInt("prf.rsa", 0);
		radioStats.dataResetCount = prefs.getInt("prf.rsd", 0);
		radioStats.mpCount = prefs.getInt("prf.mp", 0);
		radioStats.lastElapsed = prefs.getLong("prf.ldrt", 0L);
		final long elapsed = SystemClock.elapsedRealtime();
		// elapsed realtime went backwards, so the device was rebooted
		if(elapsed < radioStats.lastElapsed){
			radioStats.dataResetCount++;
		}
		radioStats.lastElapsed = elapsed;
		// Every call counts as one reset. Calling this method twice in one process lifetime
		// therefore increments resetCount twice. For example, a stored prf.ldrt of 500000 against
		// a current elapsed time of 12000 also raises dataResetCount by one.
		radioStats.resetCount++;
		PrefsEditor editor = new PrefsEditor();
		editor.putInt("prf.rsa", radioStats.resetCount);
		editor.putInt("prf.rsd", radioStats.dataResetCount);
		editor.putLong("prf.ldrt", radioStats.lastElapsed);
		editor.commit();		
		return radioStats;
	}

	public static TxCounters loadTxCounters(){
		TxCounters txCounters = new TxCounters();
		final SharedPreferences prefs = getPrefs();
		// Missing counters start at 0. These keys are the same ones saveStats writes, so a load
		// followed by a save round-trips the values.
		txCounters.number = prefs.getInt("tx.number", 0);
		txCounters.success = prefs.getInt("tx.success", 0);
		txCounters.failed = prefs.getInt("tx.failed", 0);
		txCounters.dropped = prefs.getInt("tx.dropped", 0);
		return txCounters;		
	}
	
	public static void saveStats(TxCounters txCounters, PhoneActivityLog radioStats){
		// Nothing is written when both arguments are null. Otherwise both groups share one editor
		// and reach storage in a single commit.
		if(txCounters != null || radioStats != null){
			PrefsEditor editor = new PrefsEditor();
			if(txCounters != null){
				editor.putInt("tx.number", txCounters.number);
				editor.putInt("tx.success", txCounters.success);
				editor.putInt("tx.failed", txCounters.failed);
				editor.putInt("tx.dropped", txCounters.dropped);
			}
			if(radioStats != null){
				editor.putLong("prf.lt", radioStats.startTime);			
				editor.putLong("prf.ldrt", radioStats.lastElapsed);
				editor.putInt("prf.ut", radioStats.activeSeconds);
				editor.putInt("prf.rsa", radioStats.resetCount);
				editor.putInt("prf.rsd", radioStats.dataResetCount);
				editor.putInt("prf.mp", radioStats.mpCount);
			}
			editor.commit();	
		}	
	}
	
	public static int getRebootNumber(){
		return getInt("reboot.number", 0);
	}
	public static void setRebootNumber(int rebootNumber){
		putInt("reboot.number", rebootNumber);
	}
	

	// Converts old preference entries to their current form and removes obsolete keys
	public static void migrateLegacyKeys(){
		final SharedPreferences oldPrefs = getPrefs();
		final PrefsEditor newPrefs = new PrefsEditor();
		String referencePage = null;
		// A missing reference page gets the string "0". An existing entry is read as an int,
		// scheduled for removal and remembered in string form, so it can be written back as a
		// string in the second commit below.
		if(!oldPrefs.contains("KEY_SPEEDTEST_REFERENCEPAGE")){
			newPrefs.putString("KEY_SPEEDTEST_REFERENCEPAGE", "0");
		}
		else{
			try{
				// If the stored entry is not an int, SharedPreferences throws here. The empty
				// catch then leaves the entry untouched and referencePage null, so it is not
				// rewritten.
				final int page = oldPrefs.getInt("KEY_SPEEDTEST_REFERENCEPAGE", 0);
				newPrefs.remove("KEY_SPEEDTEST_REFERENCEPAGE");
				referencePage = String.valueOf(page);
			}
			catch(Exception e){}
		}
		if(!oldPrefs.contains("KEY_SPEEDTEST_CUSTOMPAGE")){
			newPrefs.putString("KEY_SPEEDTEST_CUSTOMPAGE", "http://www.google.de");
		}
		
		// This commit applies the defaults and the removal of the int entry before the string form
		// is put under the same key afterwards.
		newPrefs.commit();
		
		boolean doCommit = false;
		if(oldPrefs.contains("KEY_TRACE_LISTENERS")){
			newPrefs.remove("KEY_TRACE_LISTENERS");
			doCommit = true;
		}
		if(oldPrefs.contains("KEY_CALL_LISTENERS")){
			newPrefs.remove("KEY_CALL_LISTENERS");
			doCommit = true;
		}
		if(oldPrefs.contains("KEY_SMS_LISTENERS")){
			newPrefs.remove("KEY_SMS_LISTENERS");
			doCommit = true;
		}
		if(referencePage != null && referencePage != null){
			newPrefs.putString("KEY_SPEEDTEST_REFERENCEPAGE", referencePage);
			doCommit = true;
		}
		// The second commit happens only if an obsolete key was removed or the reference page
		// needs rewriting, which avoids an empty write on already-migrated stores.
		if(doCommit){
			newPrefs.commit();
		}
	}
	
	public static void setDeviceMnc(int mnc) {
		putInt("KEY_DEVICE_MNC", mnc);
	}	
	public static int getDeviceMnc() {
		return getInt("KEY_DEVICE_MNC", 0);
	}
	
	public static void setDeviceMcc(int mcc ) {
		putInt("KEY_DEVICE_MCC", mcc);
	}
	public static int getDeviceMcc() {
		return getInt("KEY_DEVICE_MCC", 0);
	}
	
	public static void setTmUpdate(boolean isUpdate) {
		putBoolean("KEY_TM_UPDATE", isUpdate);
	}	
	public static void setTmNew(boolean isNew) {
		putBoolean("KEY_TM_NEW", isNew);
	}
	
	public static long getTimestampServiceOff() {
		return getLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
	}
	public static void setTimestampServiceOff(long timestamp) {
		putLong("KEY_TIMESTAMP_TM_SERVICE_OFF", timestamp);
	}

	public static void setInstallReferrer(String referrer) {
		putString("KEY_INSTALL_REFERRER", referrer);
	}
	public static String getSignalLevelSourceRatValidity(String rat){
		// The key is built from the RAT name. For example, rat "LTE" reads
		// "KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_LTE". The method returns null when no value has
		// been stored for that RAT.
		return getString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, null);
	}
	public static void setSignalLevelSourceRatValidity(String rat, String validity){
		putString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, validity);
	}

	public static ValueType parseValueType(String valuename){
		// Maps the one-letter codes s, i, l, f and b to their types. Any other string, including
		// an upper-case letter, maps to UNKNOWN.
		return valuename.equals("s") ? ValueType.STRING 
			: valuename.equals("i") ? ValueType.INTEGER
			: valuename.equals("l") ? ValueType.LONG
			: valuename.equals("f") ? ValueType.FLOAT
			: valuename.equals("b") ? ValueType.BOOLEAN
			: ValueType.UNKNOWN;
	}
	
	public static void setTaskDefId(long taskDefId){
		putLong("KEY_TASK_DEF_ID", taskDefId);
	}
	public static long getTaskDefId(){
		return getLong("KEY_TASK_DEF_ID", 0L);
	}
	
	public static String getInstallReferrer(){
		return getString("KEY_INSTALL_REFERRER", "");
	}
	
	public static void setAutotestCfg(String value) {
		putString("KEY_AUTOTEST_CFG", value);		
	}
	public static String getAutotestCfg(){
		return getString("KEY_AUTOTEST_CFG", "");
	}
	
	public static boolean isHeartBeatState() {
		return getBoolean("KEY_HEART_BEAT_STATE", false);
	}
	
	public static void setHeartBeatState(boolean heartBeatState) {
		putBoolean("KEY_HEART_BEAT_STATE", heartBeatState);
	}
	
	public static void setAnonModes(String values) {
		putString("KEY_ANON_MODES", values);		
	}
	public static String getAnonModes(){
		return getString("KEY_ANON_MODES", "");
	}
	
	public static void setAutoTestMsgTrans(long transId) {
		putLong("KEY_AUTO_TEST_MSG_TRANS", transId);
	}
	public static long getAutoTestMsgTrans() {
		return getLong("KEY_AUTO_TEST_MSG_TRANS", 0L);
	}
	
	public static void setLimitsData(String data) {
		// Stored as Base64 without line breaks, using the platform default charset. getLimitsData
		// reverses both steps, so the two methods must stay in step.
		final String encoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
		putString("KEY_LIMITS_DATA", encoded);
	}
	public static String getLimitsData() {
		final String encoded = getString("KEY_LIMITS_DATA", ""); 
		final byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
		return new String(decoded);
	}
	
	public static void setLimitsVoice(String data) {
		final String encoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
		putString("KEY_LIMITS_VOICE", encoded);
	}
	public static String getLimitsVoice() {
		final String encoded = getString("KEY_LIMITS_VOICE", ""); 
		final byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
		return new String(decoded);
	}

	public static void setLimitsSms(String data) {
		final String encoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
		putString("KEY_LIMITS_SMS", encoded);
	}
	public static String getLimitsSms() {
		final String encoded = getString("KEY_LIMITS_SMS", ""); 
		final byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
		return new String(decoded);
	}

	public enum ValueType {
		UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN
	}
}
