package com.tm.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.signal.SignalInfo;
import com.lanberio.util.NetworkTools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One dispatcher for the device events the collectors follow: it listens to telephony (signal,
 * service state, cell), to the Wi-Fi broadcasts and to subscription changes while a monitor is
 * registered, and tells the registered listeners.
 */
public class Observer {

    private final Context context;
    private final List<ROSignalStrengthEvaluatedChangedListener> signalListeners = new CopyOnWriteArrayList<>();
    private final List<ROWifiChangedListener> wifiListeners = new CopyOnWriteArrayList<>();
    private final List<ROSubscriptionChangedListener> subscriptionListeners = new CopyOnWriteArrayList<>();

    private Monitor monitor = null;
    private PhoneStateListener phoneListener = null;
    private BroadcastReceiver wifiReceiver = null;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener = null;

    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;
    private boolean inService = true;

    public Observer(Context context) {
        this.context = context;
    }

    /**
     * Starts listening for the given monitor. A second register replaces the monitor only.
     */
    public synchronized void register(Monitor monitor) {
        this.monitor = monitor;

        if (phoneListener == null) {
            registerTelephony();
        }
        if (wifiReceiver == null) {
            registerWifi();
        }
        if (subscriptionListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            registerSubscriptions();
        }
    }

    /**
     * Stops listening when the given monitor is the registered one. The listeners stay added.
     */
    public synchronized void unregister(Monitor monitor) {
        if (monitor != this.monitor) {
            return;
        }
        this.monitor = null;

        try {
            if (phoneListener != null) {
                TelephonyManager telephonyManager = getTelephonyManager();
                if (telephonyManager != null) {
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        phoneListener = null;

        try {
            if (wifiReceiver != null) {
                context.unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        wifiReceiver = null;

        try {
            if (subscriptionListener != null) {
                SubscriptionManager manager = (SubscriptionManager) context
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (manager != null) {
                    manager.removeOnSubscriptionsChangedListener(subscriptionListener);
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        subscriptionListener = null;
    }

    public void addListener(ROSignalStrengthEvaluatedChangedListener listener) {
        if (listener != null && !signalListeners.contains(listener)) {
            signalListeners.add(listener);
        }
    }

    public void removeListener(ROSignalStrengthEvaluatedChangedListener listener) {
        signalListeners.remove(listener);
    }

    public void addListener(ROWifiChangedListener listener) {
        if (listener != null && !wifiListeners.contains(listener)) {
            wifiListeners.add(listener);
        }
    }

    public void removeListener(ROWifiChangedListener listener) {
        wifiListeners.remove(listener);
    }

    public void addListener(ROSubscriptionChangedListener listener) {
        if (listener != null && !subscriptionListeners.contains(listener)) {
            subscriptionListeners.add(listener);
        }
    }

    public void removeListener(ROSubscriptionChangedListener listener) {
        subscriptionListeners.remove(listener);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void registerTelephony() {
        try {
            TelephonyManager telephonyManager = getTelephonyManager();
            if (telephonyManager == null) {
                return;
            }

            phoneListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signal) {
                    signalStrength = signal;
                    evaluateSignal();
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    boolean nowInService = (serviceState != null)
                            && (serviceState.getState() == ServiceState.STATE_IN_SERVICE);
                    if (nowInService != inService) {
                        inService = nowInService;
                        evaluateSignal();
                    }
                }

                @Override
                public void onCellLocationChanged(CellLocation location) {
                    cellLocation = location;
                }
            };

            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_CELL_LOCATION);
        } catch (Exception e) {
            phoneListener = null;
            CoreMediator.countException(e);
        }
    }

    private void registerWifi() {
        try {
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    onWifiBroadcast(intent);
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, filter);
        } catch (Exception e) {
            wifiReceiver = null;
            CoreMediator.countException(e);
        }
    }

    private void registerSubscriptions() {
        try {
            SubscriptionManager manager = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (manager == null) {
                return;
            }

            subscriptionListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    for (ROSubscriptionChangedListener listener : subscriptionListeners) {
                        try {
                            listener.onSubscriptionChanged();
                        } catch (Exception e) {
                            CoreMediator.countException(e);
                        }
                    }
                }
            };
            manager.addOnSubscriptionsChangedListener(subscriptionListener);
        } catch (Exception e) {
            subscriptionListener = null;
            CoreMediator.countException(e);
        }
    }

    private void onWifiBroadcast(Intent intent) {
        String action = intent.getAction();

        try {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                for (ROWifiChangedListener listener : wifiListeners) {
                    listener.onWifiNetworkChanged(info);
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                WifiManager wifiManager = CoreMediator.getWifiManager();
                if (wifiManager != null) {
                    for (ROWifiChangedListener listener : wifiListeners) {
                        listener.onScanResults(wifiManager.getScanResults());
                    }
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                for (ROWifiChangedListener listener : wifiListeners) {
                    listener.onWifiStateChanged(state);
                }
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // Only a device without a phone takes its signal from Wi-Fi.
                TelephonyManager telephonyManager = getTelephonyManager();
                if (telephonyManager == null
                        || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127);
                    dispatchSignal(new SignalInfo(rssi, WifiManager.calculateSignalLevel(rssi, 5),
                            NetworkTools.getNetworkType()));
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Builds a sample from the last telephony signal. Out of service gives a sample without
     * signal.
     */
    private void evaluateSignal() {
        try {
            SignalStrength signal = inService ? signalStrength : null;
            dispatchSignal(new SignalInfo(signal, NetworkTools.getNetworkType(), cellLocation));
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    private void dispatchSignal(SignalInfo signalInfo) {
        CoreMediator.setSignalInfo(signalInfo);

        for (ROSignalStrengthEvaluatedChangedListener listener : signalListeners) {
            try {
                listener.onSignalStrengthEvaluatedChanged(signalInfo);
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }
    }
}
