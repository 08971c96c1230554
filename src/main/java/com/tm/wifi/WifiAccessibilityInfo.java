/*
 * Holds one access point's accessibility record (time, BSSID, SSID, scan capabilities and an
 * optional saved WifiConfiguration) and renders it in two forms: a verbose log dump via logTo, or
 * a compact brace-delimited token via serialize. The constructor fixes identity and time, and the
 * setters fill in the rest before either output is produced. serialize returns an empty string
 * when BSSID and SSID are both null, so callers can concatenate results without checking.
 */
package com.tm.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

public class WifiAccessibilityInfo {

    private long time = 0;
    private String bssid = null;
    private String ssid = null;
    /**
     * Defaults to an empty string rather than null, so serialize omits cap{} until setCapabilities
     * supplies a non-empty value.
     */
    private String capabilities = "";
    private WifiConfiguration configuration = null;

    public WifiAccessibilityInfo(long time, String bssid, String ssid) {
        this.time = time;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setConfiguration(WifiConfiguration configuration) {
        this.configuration = configuration;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void logTo(String tag) {
        Logger.verbose(tag, "WifiAccessibilityInfo:");
        Logger.verbose(tag, " - Time: " + TimeFormat.format(time));
        Logger.verbose(tag, " - Bssid: " + (bssid == null ? "null" : bssid));
        Logger.verbose(tag, " - Ssid: " + (ssid == null ? "null" : ssid));
        Logger.verbose(tag, " - Capabilities: " + (capabilities == null ? "null" : capabilities));
        if (configuration != null) {
            Logger.verbose(tag, " - WifiConfiguration: ");
            Logger.verbose(tag, "     + AuthAlgorithms: " + configuration.allowedAuthAlgorithms.toString());
            Logger.verbose(tag, "     + GroupCiphers: " + configuration.allowedGroupCiphers.toString());
            Logger.verbose(tag, "     + KeyManagement: " + configuration.allowedKeyManagement.toString());
            Logger.verbose(tag, "     + PairwiseCiphers: " + configuration.allowedPairwiseCiphers.toString());
            Logger.verbose(tag, "     + Protocols: " + configuration.allowedProtocols.toString());
        }
    }

    public String serialize() {
        String result = "";
        // Output is suppressed only when both identifiers are null; an empty but non-null BSSID or
        // SSID still produces a wai{t{...}} wrapper with no identifier tokens.
        if (bssid != null || ssid != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("wai{");
            builder.append("t{" + DateUtil.formatTimestamp(time) + "}");
            if (bssid != null && bssid.length() > 0) {
                builder.append("bssid{" + bssid + "}");
            }
            if (ssid != null && ssid.length() > 0) {
                builder.append("ssid{" + ssid + "}");
            }
            if (capabilities != null && capabilities.length() > 0) {
                builder.append("cap{" + capabilities + "}");
            }
            if (configuration != null) {
                if (configuration.allowedKeyManagement != null) {
                    // BitSet.size() reports allocated bit capacity rather than the count of set
                    // bits, so this test can pass with no key-management bit set, which yields an
                    // empty km{}.
                    if (configuration.allowedKeyManagement.size() > 0) {
                        String keyManagement = configuration.allowedKeyManagement.toString();
                        if (keyManagement != null) {
                            // BitSet.toString lists set bit indices inside braces, e.g. {1, 3};
                            // stripping them gives km{1, 3}, so the record's own braces stay
                            // balanced.
                            keyManagement = keyManagement.replace("{", "");
                            keyManagement = keyManagement.replace("}", "");
                            builder.append("km{" + keyManagement + "}");
                        }
                    }
                }
            }
            builder.append("}");
            result = builder.toString();
        }
        return result;
    }
}
