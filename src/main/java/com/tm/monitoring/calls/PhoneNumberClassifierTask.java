package com.tm.monitoring.calls;

import android.os.AsyncTask;

import com.lanberio.util.Logger;

import java.util.HashMap;

/**
 * Classifies the numbers of call log entries on a background thread, then hands the same map to
 * CallLogTracker on the UI thread.
 */
public class PhoneNumberClassifierTask extends AsyncTask<HashMap<Long, CallLogEntry>, Void, HashMap<Long, CallLogEntry>> {

    private final String logTag = "RO.PHONENUMBER.CLASSIFIER.AsyncTask";

    @Override
    protected HashMap<Long, CallLogEntry> doInBackground(HashMap<Long, CallLogEntry>... hashMapHashMap) {
        return classify(hashMapHashMap);
    }

    @Override
    protected void onPostExecute(HashMap<Long, CallLogEntry> integerCallLogTraceArrayHashMap) {
        publishResult(integerCallLogTraceArrayHashMap);
    }

    /**
     * Only the first map is used. Entries are classified in place and the same map is returned, or
     * null when no map was given. Null entries are skipped.
     */
    protected HashMap<Long, CallLogEntry> classify(HashMap<Long, CallLogEntry>... hashMapHashMap) {

        Logger.verbose(logTag, "doInBackground");
        HashMap<Long, CallLogEntry> result = null;

        if(hashMapHashMap != null && hashMapHashMap[0] != null) {
            Logger.verbose(logTag, "doInBackground - classify all CLEs");
            for (CallLogEntry cle : hashMapHashMap[0].values()) {
                if(cle != null) cle.classifyNumber();
            }
            result = hashMapHashMap[0];
        }
        return result;
    }

    protected void publishResult(HashMap<Long, CallLogEntry> idsAndCLEs) {

        Logger.verbose(logTag, "onPostExecute");
        // A null result, meaning no input map, is not passed on.
        if(idsAndCLEs != null) {
            Logger.verbose(logTag, "onPostExecute - CallLogTrace.append");
            CallLogTracker.getInstance().appendToMessage(idsAndCLEs);
        }
    }
}
