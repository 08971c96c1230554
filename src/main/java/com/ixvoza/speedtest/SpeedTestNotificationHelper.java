/*
 * Reads speed-test notification settings from a configuration JSON and serves notification text
 * from the stored copy. applyNotificationSettings picks the entry whose mcc matches the device's
 * own country code, falls back to the mcc 0 entry, and saves the result through PreferenceStore.
 * getNotificationText later loads that copy, chooses the mobile or Wi-Fi block by the active
 * network, and resolves it to the device language. Failures are passed to ROContext.onException
 * and replaced by defaults instead of being thrown.
 */
package com.ixvoza.speedtest;

import android.content.Context;

import com.tm.corelib.ROContext;
import com.lanberio.util.NetworkTools;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.PreferenceStore;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestNotificationHelper {

	public static void applyNotificationSettings(JSONObject data) {

		try {

			// The first element of updateOperatorCodes is used as this device's MCC.
			int ownMCC = NetworkTools.updateOperatorCodes()[0];
			JSONArray array = data.getJSONArray("speedtest_data_notif");
			SpeedTestNotificationSettings generic = null;
			SpeedTestNotificationSettings country = null;
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					// The per-entry try skips one malformed element, such as a non-object that
					// fails the cast, without losing the rest.
					try {
						JSONObject o = null;
						if (array.get(i) != null) {
							o = (JSONObject) array.get(i);
						}
						if (o != null && o.has("mcc")) {
							int mcc = o.optInt("mcc", 0);
							// When several entries share an mcc, the last one wins. Entries whose
							// mcc is neither the device's nor 0 are ignored.
							if (mcc == ownMCC) {
								country = parseNotificationSettings(o);
							} else if (mcc == 0) {
								generic = parseNotificationSettings(o);
							}
						}

					} catch (Exception e) {
						ROContext.onException(e);
					}
				}
				// Country-specific settings win over generic ones. If neither matched, the stored
				// settings are left untouched.
				if (country != null) {
					PreferenceStore.saveSpeedNotificationSettings(country);
				} else if (generic != null) {
					PreferenceStore.saveSpeedNotificationSettings(generic);
				}
			}
		} catch (Exception e) {
			ROContext.onException(e);
		}
	}

	/**
	 * notification_all seeds both networks, then notification_wifi and notification_mobile
	 * override their own network because they are read afterwards. "enabled" counts as on only
	 * when it equals 1. Whole blocks are stored as JSON text for getLocalizedText. A JSONException
	 * stops parsing but keeps what was already set.
	 */
	private static SpeedTestNotificationSettings parseNotificationSettings(JSONObject o) {
		SpeedTestNotificationSettings settings = new SpeedTestNotificationSettings();
		try {

			if(o.has("notification_all")) {
				JSONObject all = o.getJSONObject("notification_all");

				if (all.has("enabled")) {
					settings.setMobileEnabled(all.optInt("enabled", 0) == 1);
					settings.setWifiEnabled(all.optInt("enabled", 0) == 1);
				}
				settings.setMobileNotification(all.toString());
				settings.setWifiNotification(all.toString());
			}

			if (o.has("notification_wifi")) {
				JSONObject wifi = o.getJSONObject("notification_wifi");

				if (wifi.has("enabled")) {
					settings.setWifiEnabled(wifi.optInt("enabled", 0) == 1);
				}
				settings.setWifiNotification(wifi.toString());
			}
			if (o.has("notification_mobile")) {
				JSONObject mobile = o.getJSONObject("notification_mobile");
				if (mobile.has("enabled")) {
					settings.setMobileEnabled(mobile.optInt("enabled", 0) == 1);
				}
				settings.setMobileNotification(mobile.toString());
			}

			if (o.has("dont_ask_again_enabled")) {
				// Only the value 1 sets askAgain true. If the key is absent, the default true
				// stays.
				settings.setAskAgain(o.optInt("dont_ask_again_enabled", 1) == 1);
			}
		} catch (JSONException e) {
			ROContext.onException(e);
		}

		return settings;
	}

	private static String getHintText(Context context) {
		String text = "";
		// A hint is given only on a mobile network. On Wi-Fi the hint is the empty string.
		if (NetworkTools.isMobileNetworkActive()) {
			text = context.getString(R.string.vodafone_speedo_hint);
		}
		return text;
	}

	public static String getNotificationText(Context context) {
		// Stays null for a null context, or when the active network's notification is disabled.
		String text = null;

		if (context != null) {
			String hint = null;
			try {
				hint = getHintText(context);

				SpeedTestNotificationSettings settings = PreferenceStore.loadSpeedNotificationSettings();

				// Without an enabled notification for the active network no text is returned
				if (NetworkTools.isMobileNetworkActive()) {
					if (settings.isMobileEnabled()) {
						text = getLocalizedText(settings.getMobileNotification(), context);
						// Falls back to the hint when no localized text is found. On Wi-Fi that
						// hint is "", so the result is empty rather than null.
						text = (text != null) ? text : hint;
					}
				} else {
					if (settings.isWifiEnabled()) {
						text = getLocalizedText(settings.getWifiNotification(), context);
						text = (text != null) ? text : hint;
					}
				}
			} catch (Exception e) {
				// If getHintText itself threw, hint is still null here, so null is returned.
				text = hint;
				ROContext.onException(e);
			}
		}
		return text;

	}

	public static boolean shouldShowNotificationPrompt() {
		boolean result = false;
		try {
			SpeedTestNotificationSettings settings = PreferenceStore.loadSpeedNotificationSettings();
			// The prompt is shown only when stored settings exist and askAgain is false. A failure
			// yields false.
			if (settings != null && !settings.isAskAgain()) {
				result = true;
			}
		} catch (Exception e) {
			ROContext.onException(e);
		}
		return result;
	}

	public static String getStartServiceSummary(Context context) {
		String text = "";
		if(context != null) {
			text = context.getString(R.string.vodafone_main_dialog_start_service_summary);
		}
		return text;
	}

	public static String getRoamingNotice(Context context) {
		String text = "";
		if(context != null) {
			text = context.getString(R.string.vodafone_speed_roaming_notice);
		}
		return text;
	}

	/**
	 * Expects JSON that maps language codes to texts. The device language wins; otherwise
	 * "default" names another key whose text is used. For example,
	 * {"en":"A","fr":"B","default":"en"} on a Spanish device returns "A". If neither is found, the
	 * result is null.
	 */
	private static String getLocalizedText(String json, Context context) {
		String text = null;
		if (json != null && json.length() > 0) {
			try {
				String lang = "";
				String def = "";
				Locale currentLocale = context.getResources().getConfiguration().locale;
				if (currentLocale != null) {
					lang = currentLocale.getLanguage();
				}
				JSONObject o = new JSONObject(json);
				if (o.has(lang)) {
					text = o.getString(lang);
				} else if (o.has("default")) {
					def = o.getString("default");
					if (o.has(def)) {
						text = o.getString(def);
					}
				}

			} catch (Exception e) {
				ROContext.onException(e);
			}
		}
		return text;
	}
}
