/*
 * Fills the result screen from intent extras: a header, the display value and unit text for
 * download, upload and ping, and an optional comparison block. The comparison row shows when any
 * of st.fb.dl, st.fb.ul or st.fb.ping is present. Each extra that is present colors its bar and
 * picks its text from SpeedTestHistoryViews.getSpeedRating, using the raw value and that
 * reference. The raw download and upload speeds also tint four usage icons and give a
 * remaining-time text through SpeedTestFeedbackUtils. If anything throws while filling, the error
 * is logged and the history screen opens in place of this one.
 */
package com.ixvoza.speedtest;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanberio.util.Logger;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;

/**
 * Shows the results of a speed test
 */
public class SpeedTestResultActivity extends ToolbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speedtest_result);

		setupToolbar();
		showUpButton();
		removeToolbarLogo();

		populateResults();
	}

	@Override
	protected void onResume() {
		super.onResume();

		new TabNavigator(this).selectTab(0);
	}

	private void populateResults() {
		try {

			Intent intent = getIntent();

			boolean feedback = intent.hasExtra("st.fb.dl")
					|| intent.hasExtra("st.fb.ul")
					|| intent.hasExtra("st.fb.ping");

			findViewById(R.id.feedbackRow).setVisibility(
					(feedback) ? View.VISIBLE : View.GONE);

			((TextView) findViewById(R.id.vf_speedtest_header_for_feedback))
			.setText(R.string.vodafone_result_last_speedtest);

			// The header is written again here with the formatted time and, when comparison data
			// exists, a trailing comparison phrase.
			TextView header = (TextView) findViewById(R.id.vf_speedtest_header_for_feedback);
			if (feedback) {
				header.setText((getString(R.string.vodafone_result_last_speedtest)
						+ " " + intent.getStringExtra("st.time.formated") + " " + getString(R.string.vodafone_result_last_speedtest_competition)));
			} else {
				header.setText((getString(R.string.vodafone_result_last_speedtest)
						+ " " + intent.getStringExtra("st.time.formated")));
			}

			((TextView) findViewById(R.id.vf_speedtest_downloadresult_for_feedback))
			.setText("" + intent.getStringExtra("st.dl.value"));
			((TextView) findViewById(R.id.vf_speedtest_uploadresult_for_feedback))
			.setText("" + intent.getStringExtra("st.ul.value"));
			((TextView) findViewById(R.id.vf_speedtest_pingresult_for_feedback))
			.setText("" + intent.getStringExtra("st.ping.value"));

			((TextView) findViewById(R.id.vf_speedtest_downloadresult_value_for_feedback))
			.setText("" + (intent.getStringExtra("st.dl.unit")));
			((TextView) findViewById(R.id.vf_speedtest_uploadresult_value_for_feedback))
			.setText("" + (intent.getStringExtra("st.ul.unit")));
			((TextView) findViewById(R.id.vf_speedtest_pingresult_value_for_feedback))
			.setText("" + (intent.getStringExtra("st.ping.unit")));

			// Each comparison block runs only when its own extra is present, and missing raw
			// values read as 0. The bar is set to 100 so the chosen drawable fills it, and the
			// drawable's color carries the rating.
			if (intent.hasExtra("st.fb.dl")) {
				ProgressBar progressDL = ((ProgressBar) findViewById(R.id.bar_fb_download));
				progressDL.setProgressDrawable(getProgressDrawable(
						intent.getIntExtra("st.dl.raw", 0),
						intent.getIntExtra("st.fb.dl", 0), false));
				progressDL.setProgress(100);

				((TextView) findViewById(R.id.txt_fb_download)).setText(
						getCompetitionText(intent.getIntExtra("st.dl.raw", 0),
								intent.getIntExtra("st.fb.dl", 0), false));
			}
			if (intent.hasExtra("st.fb.ul")) {
				ProgressBar progressUL = ((ProgressBar) findViewById(R.id.bar_fb_upload));

				progressUL.setProgressDrawable(getProgressDrawable(
						intent.getIntExtra("st.ul.raw", 0),
						intent.getIntExtra("st.fb.ul", 0), false));
				progressUL.setProgress(100);

				((TextView) findViewById(R.id.txt_fb_upload)).setText(
						getCompetitionText(intent.getIntExtra("st.ul.raw", 0),
								intent.getIntExtra("st.fb.ul", 0), false));
			}
			// Ping is rated with isPing true; the two speeds use false.
			if (intent.hasExtra("st.fb.ping")) {
				ProgressBar progressPING = ((ProgressBar) findViewById(R.id.bar_fb_ping));

				progressPING.setProgressDrawable(getProgressDrawable(
						intent.getIntExtra("st.ping.raw", 0),
						intent.getIntExtra("st.fb.ping", 0), true));
				progressPING.setProgress(100);

				((TextView) findViewById(R.id.txt_fb_ping)).setText(
						getCompetitionText(intent.getIntExtra("st.ping.raw", 0),
								intent.getIntExtra("st.fb.ping", 0), true));
			}

			// Uses the raw download and upload speeds, each 0 when absent.
			setFeedbackColors(intent.getIntExtra("st.dl.raw", 0),
					intent.getIntExtra("st.ul.raw", 0));
		} catch (Exception e) {
			Logger.info("VF.SpeedTest.SpeedTest_Result", e.getMessage());
			Logger.logException("VF.SpeedTest.SpeedTest_Result", e);

			// Falls back to the history list, which also closes this screen.
			onClickStartHistory(null);
		}
	}

	/**
	 * Closing this screen returns to whatever started it.
	 */
	public void onClickRestart(View view) {
		finish();
	}

	/**
	 * Calling finish after the start keeps this screen out of the back stack; the error path calls
	 * this with a null view.
	 */
	public void onClickStartHistory(View view) {
		Intent intent = new Intent(this, SpeedTestHistoryActivity.class);
		ActivityNavigator.start(this, intent);
		finish();
	}

	/**
	 * Each of the four icons gets a level from its own SpeedTestFeedbackUtils rule on both speeds,
	 * which is then mapped to a color through the resources.
	 */
	private void setFeedbackColors(int speedDL, int speedUL) {
		Resources res = getResources();
		((ImageView) findViewById(R.id.feedback_video))
		.setColorFilter(SpeedTestFeedbackUtils.getFeedbackColor(
				SpeedTestFeedbackUtils.getVideoFeedback(speedDL, speedUL), res));

		((ImageView) findViewById(R.id.feedback_audio))
		.setColorFilter(SpeedTestFeedbackUtils.getFeedbackColor(
				SpeedTestFeedbackUtils.getAudioFeedback(speedDL, speedUL), res));

		((ImageView) findViewById(R.id.feedback_browsing))
		.setColorFilter(SpeedTestFeedbackUtils.getFeedbackColor(
				SpeedTestFeedbackUtils.getBrowsingFeedback(speedDL, speedUL), res));

		((ImageView) findViewById(R.id.feedback_messaging))
		.setColorFilter(SpeedTestFeedbackUtils.getFeedbackColor(
				SpeedTestFeedbackUtils.getMessagingFeedback(speedDL, speedUL), res));

		// The remaining-time text depends on the download speed only.
		TextView txt = ((TextView) findViewById(R.id.feedback_download_audio));
		txt.setText(SpeedTestFeedbackUtils.formatRemainingTime(speedDL, this));
	}

	/**
	 * Rating 0 picks the worse text and 3 the better text; 1 or any other value, including 2,
	 * picks the comparable text.
	 */
	private String getCompetitionText(int value, int referenceValue,
			boolean isPing) {
		String competitionText;
		switch (SpeedTestHistoryViews.getSpeedRating(value, referenceValue,
				isPing)) {
		case 0:
			competitionText = getString(R.string.vodafone_result_last_speedtest_competition_worse);
			break;

		case 1:
			competitionText = getString(R.string.vodafone_result_last_speedtest_competition_comparable);
			break;

		case 3:
			competitionText = getString(R.string.vodafone_result_last_speedtest_competition_better);
			break;

		default:
			competitionText = getString(R.string.vodafone_result_last_speedtest_competition_comparable);
			break;
		}

		return competitionText;
	}

	/**
	 * Matches getCompetitionText so that bar and text agree: 0 gives orange, 3 gives green and
	 * every other value gives gray.
	 */
	private Drawable getProgressDrawable(int value, int referenceValue,
			boolean isPing) {

		Drawable bar;
		switch (SpeedTestHistoryViews.getSpeedRating(value, referenceValue,
				isPing)) {
		case 0:
			bar = (getResources()
					.getDrawable(R.drawable.drawable_progessbar_feedback_orange));

			break;

		case 1:
			bar = (getResources()
					.getDrawable(R.drawable.drawable_progessbar_feedback_gray));
			break;

		case 3:
			bar = (getResources()
					.getDrawable(R.drawable.drawable_progressbar_feedback_green));
			break;

		default:
			bar = (getResources()
					.getDrawable(R.drawable.drawable_progessbar_feedback_gray));
			break;
		}

		return bar;
	}

}
