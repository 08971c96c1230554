/*
 * Holds the parsed notification configuration: for each network, an enabled flag and the raw JSON
 * of its language-keyed text, plus an ask-again flag. Both networks start disabled, askAgain
 * starts true, and the texts stay null until set.
 */
package com.ixvoza.speedtest;

public class SpeedTestNotificationSettings {

	private boolean mobileEnabled = false;
	private boolean wifiEnabled = false;
	/**
	 * Stays true unless the configuration supplies dont_ask_again_enabled with a value other than
	 * 1.
	 */
	private boolean askAgain = true;

	/**
	 * Raw JSON block that SpeedTestNotificationHelper resolves to one language.
	 */
	private String wifiNotification;
	private String mobileNotification;

	public boolean isAskAgain() {
		return askAgain;
	}

	public void setAskAgain(boolean askAgain) {
		this.askAgain = askAgain;
	}

	public boolean isWifiEnabled() {
		return wifiEnabled;
	}

	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public boolean isMobileEnabled() {
		return mobileEnabled;
	}

	public void setMobileEnabled(boolean mobileEnabled) {
		this.mobileEnabled = mobileEnabled;
	}

	public String getWifiNotification() {
		return wifiNotification;
	}

	public void setWifiNotification(String wifiNotification) {
		this.wifiNotification = wifiNotification;
	}

	public String getMobileNotification() {
		return mobileNotification;
	}

	public void setMobileNotification(String mobileNotification) {
		this.mobileNotification = mobileNotification;
	}
}
