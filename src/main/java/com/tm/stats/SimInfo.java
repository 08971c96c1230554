package com.tm.stats;

import com.lanberio.util.DateUtil;

public class SimInfo {

    CharSequence carrierName = "";

    CharSequence displayName = "";

    String countryIso = "";

    int dataRoaming = -1;

    String iccId = "";

    int mcc = -1;

    int mnc = -1;

    String phoneNumber = "";

    int slotIndex = -1;

    int subscriptionId = -1;

    String infoString = "";

    boolean isDefaultVoice = false;

    boolean isDefaultSms = false;

    boolean isDefaultData = false;

    String deviceId = "";

    String deviceIdPrefix = "";

    long timestamp = -1;

    String subscriberId = "";


    public SimInfo() {
        timestamp = System.currentTimeMillis();
    }


    public String toBracedString() {

        StringBuilder sb = new StringBuilder(1024);

        sb.append("")
                .append(Integer.toString(1))                    // version
                .append("}")
                .append("")
                .append(DateUtil.formatTimestamp(timestamp))    // timestamp
                .append("}")
                .append("")
                .append(carrierName)                            // carrier
                .append("}")
                .append("")
                .append(displayName)                            // display name
                .append("}")
                .append("")
                .append(countryIso)                             // country ISO
                .append("}")
                .append("")
                .append(dataRoaming)                            // roaming
                .append("}")
                .append("")
                .append(iccId)                                  // ICC ID (provided on enhanced)
                .append("}")
                .append("")
                .append(mcc)                                    // MCC
                .append("}")
                .append("")
                .append(mnc)                                    // MNC
                .append("}")
                .append("")
                .append(phoneNumber)                            // phone number (provided on enhanced)
                .append("}")
                .append("")
                .append(slotIndex)                              // slot index
                .append("}")
                .append("")
                .append(subscriptionId)                         // subscription id
                .append("}")
                .append("")
                .append(isDefaultVoice ? 1 : 0)                 // phone default
                .append("}")
                .append("")
                .append(isDefaultSms ? 1 : 0)                   // sms default
                .append("}")
                .append("")
                .append(isDefaultData ? 1 : 0)                  // data default
                .append("}")
                .append("devid{")
                .append(deviceId)                               // device ID (provided on enhanced)
                .append("}")
                .append("")
                .append(deviceIdPrefix)                         // device ID prefix
                .append("}")
                .append("siid{")
                .append(subscriberId)                           // subscriber ID (provided on enhanced)
                .append("}");

        return sb.toString();
    }


    public String toPipeString() {

        StringBuilder sb = new StringBuilder(1024);

        sb.append("")
                .append(Integer.toString(1))                    // version
                .append("|")
                .append(DateUtil.formatTimestamp(timestamp))    // timestamp
                .append("|")
                .append(carrierName)                            // carrier
                .append("|")
                .append(displayName)                            // display name
                .append("|")
                .append(countryIso)                             // country ISO
                .append("|")
                .append(dataRoaming)                            // roaming
                .append("|")
                .append(iccId)                                  // ICC (provided on enhanced)
                .append("|")
                .append(mcc)                                    // MCC
                .append("|")
                .append(mnc)                                    // MNC
                .append("|")
                .append(phoneNumber)                            // phone number (provided on enhanced)
                .append("|")
                .append(slotIndex)                              // slot index
                .append("|")
                .append(subscriptionId)                         // subscription id
                .append("|")
                .append(isDefaultVoice ? 1 : 0)                 // phone default
                .append("|")
                .append(isDefaultSms ? 1 : 0)                   // sms default
                .append("|")
                .append(isDefaultData ? 1 : 0)                  // data default
                .append("|")
                .append(deviceId)                               // device ID (provided on enhanced)
                .append("|")
                .append(deviceIdPrefix)                         // device ID prefix
                .append("|")
                .append(subscriberId);                          // subscriber ID (provided on enhanced)

        sb.append("}");


        return sb.toString();
    }
}
