package com.tm.stats;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.observer.ROSubscriptionChangedListener;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers information about multi SIM devices using the multi SIM configuration
 * and the subscription API, and refreshes it when the subscriptions change.
 */

public class SubscriptionMonitor implements ROSubscriptionChangedListener {

    /**
     * Indicates if the device has more than one SIM slot or subscription.
     */
    public boolean dualSim = false;

    /**
     * Multi SIM configuration string.
     */
    public String multiSimConfig = "";

    /**
     * List of active subscriptions (SIMs).
     */
    private List<SimInfo> simInfoList = new ArrayList<>();

    private static int apiLevel = -1;



    /**
     * Init object and read the API level.
     */
    public SubscriptionMonitor() {
        apiLevel = NetworkTools.getSdkVersion();
    }



    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void updateSubscriptions() {

        if (apiLevel > 20) {
            try {

                final Context context = CoreMediator.getContext();

                // gather the multi SIM configuration string via hidden method
                if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
                    TelephonyManager tm = CoreMediator.getTelephonyManager();
                    multiSimConfig = readMultiSimConfig(tm);
                    dualSim = (multiSimConfig != null && multiSimConfig.length() > 0 && !multiSimConfig.toLowerCase().equals("unknown"));
                }

                if (apiLevel <= Build.VERSION_CODES.LOLLIPOP)
                    return;

                // get the subscription manager
                final SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                if (sm != null) {
                    int defaultVoice = -1;
                    int defaultSms = -1;
                    int defaultData = -1;

                    dualSim = sm.getActiveSubscriptionInfoCountMax() > 1;

                    if (dualSim) {
                        try {

                            // try to get the default subscription IDs via internal methods
                            ReflectiveInvoker ri = new ReflectiveInvoker(new Object(), sm.getClass());
                            defaultVoice = (int) ri.invokeMethod("getDefaultVoiceSubId", sm);
                            defaultSms = (int) ri.invokeMethod("getDefaultSmsSubId", sm);
                            defaultData = (int) ri.invokeMethod("getDefaultDataSubId", sm);

                        } catch (Exception ex) {
                            CoreMediator.countException(ex);
                        }

                        List<SubscriptionInfo> siList = sm.getActiveSubscriptionInfoList();

                        if (siList != null && !siList.isEmpty()) {
                            simInfoList.clear();

                            long timestamp = System.currentTimeMillis();

                            boolean enhancedMode = ROContext.isSendingPrivateKeys();

                            for (SubscriptionInfo i : siList) {

                                SimInfo simInfo = new SimInfo();
                                simInfo.timestamp = timestamp;
                                simInfo.carrierName = i.getCarrierName();
                                simInfo.countryIso = i.getCountryIso();
                                simInfo.dataRoaming = i.getDataRoaming();
                                simInfo.displayName = i.getDisplayName();
                                simInfo.mcc = i.getMcc();
                                simInfo.mnc = i.getMnc();
                                simInfo.slotIndex = i.getSimSlotIndex();
                                simInfo.subscriptionId = i.getSubscriptionId();
                                simInfo.infoString = i.toString();

                                // check if these are default SIM configurations
                                simInfo.isDefaultData = (simInfo.subscriptionId == defaultData);
                                simInfo.isDefaultVoice = (simInfo.subscriptionId == defaultVoice);
                                simInfo.isDefaultSms = (simInfo.subscriptionId == defaultSms);

                                if (enhancedMode) {
                                    simInfo.iccId = i.getIccId();
                                    simInfo.phoneNumber = i.getNumber();
                                }
                                // read the device ID of the SIM's slot
                                fillDeviceIds(simInfo, enhancedMode);

                                // report SIM details
                                CoreMediator.getInstance().sendData("", simInfo.toPipeString());

                                simInfoList.add(simInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }
    }



    /**
     * Read the device ID for the SIM's slot, and the subscriber ID in enhanced mode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void fillDeviceIds(SimInfo simInfo, boolean enhanced) {
        try {
            if (apiLevel > Build.VERSION_CODES.LOLLIPOP_MR1) {

                TelephonyManager tm = CoreMediator.getTelephonyManager();

                if (tm != null) {
                    String deviceId = tm.getDeviceId(simInfo.slotIndex);

                    simInfo.deviceIdPrefix = (deviceId != null && deviceId.length() > 0) ? deviceId.substring(0, 8) : "";

                    if (enhanced) {
                        simInfo.deviceId = deviceId;

                        simInfo.subscriberId = readSubscriberId(tm, simInfo.slotIndex);
                    }
                }
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }



    /**
     * Read the multi SIM configuration string via the hidden getMultiSimConfiguration method.
     *
     * @return the configuration, or an empty string on failure
     */
    private String readMultiSimConfig(TelephonyManager mgr) {
        try {
            Class<?> c = Class.forName(mgr.getClass().getName());

            Method m = c.getDeclaredMethod("getMultiSimConfiguration");

            if (m != null) {
                m.setAccessible(true);

                return m.invoke(mgr).toString();
            }

        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
        return "";
    }



    /**
     * Read the SIM slot's subscriber ID via the hidden getSubscriberId(int) method.
     *
     * @return the subscriber ID, or an empty string on failure
     */
    private String readSubscriberId(TelephonyManager mgr, int slotIndex) {
        try {
            Class<?> c = Class.forName(mgr.getClass().getName());

            Method m = c.getDeclaredMethod("getSubscriberId", int.class);

            if (m != null) {
                m.setAccessible(true);

                return (String) m.invoke(mgr, Integer.valueOf(slotIndex));
            }

        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
        return "";
    }



    /**
     * Report information related to the subscriptions.
     */
    public void appendReport(StringBuilder sb) {

        if (sb != null) {

            sb.append("").append("")
                    .append(Integer.toString(1)).append("}")
                    .append("")
                    .append(dualSim ? "1" : "0").append("}")
                    .append("dst{")
                    .append(multiSimConfig).append("}");

            if (dualSim && !simInfoList.isEmpty()) {
                for (int i = 0; i < simInfoList.size(); i++) {
                    sb.append("")
                            .append(Integer.toString(i)).append("{")
                            .append(simInfoList.get(i).toBracedString())
                            .append("}");
                }
            }
            sb.append("}");
        }
    }



    /*
     * RO Subscription interface implementations
     */

    @Override
    public void onSubscriptionChanged() {
        // refresh SIM information
        updateSubscriptions();
    }

}
