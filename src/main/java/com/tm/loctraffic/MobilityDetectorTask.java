/*
 * Runs MobilityDetector.detect on the AsyncTask background thread, using the source id given to
 * the constructor. doInBackground delegates to runDetection, which always returns an empty string.
 * onPostExecute passes that string to onDetectionResult, an empty hook that subclasses can
 * override. Exceptions are counted through CoreMediator and not rethrown.
 */
package com.tm.loctraffic;

import android.os.AsyncTask;

import com.lanberio.util.Logger;
import com.tm.monitoring.CoreMediator;

import java.util.TreeMap;

/**
 * execute {@link MobilityDetector} in separate thread
 */
public class MobilityDetectorTask extends AsyncTask<TreeMap<Long, Integer>, Void, String> {

	private final String tag = "RO.MobDetector.AsyncTask";;
	private String sourceId;

	public MobilityDetectorTask(String id) {

		this.sourceId = id;
	}

	@Override
	protected String doInBackground(TreeMap<Long, Integer>... params) {

		return runDetection(params);

	}

	@Override
	protected void onPostExecute(String result) {

		onDetectionResult(result);

	}

	// Running the Async task
	protected String runDetection(TreeMap<Long, Integer>... params) {
		try {

			Logger.verbose(tag, "DoInBackground starts.");

			MobilityDetector md = new MobilityDetector(sourceId);

			if (params != null) {
				if (params.length > 0) {

					// Only the first map is used, and any further arguments are ignored.
					md.detect(params[0]);

				}
			}

		} catch (Exception ex) {

			CoreMediator.countException(ex);
		}

		return "";
	}

	protected void onDetectionResult(String result) { }

}
