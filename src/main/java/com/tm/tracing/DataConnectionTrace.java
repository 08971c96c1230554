/*
 * Records a capped history of data-connection state changes. Each entry is a snapshot of operator,
 * cell, network type, signal, service state and airplane mode taken when a state arrives. The
 * single instance restores the saved history from preferences when it is created. saveTrace writes
 * the history back as an encoded, Base64 string. appendTrace emits every entry into a report and
 * then empties both the in-memory list and the stored copy, so each entry is reported once.
 */
package com.tm.tracing;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.signal.SignalInfo;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;
import com.lanberio.util.ByteCipher;
import com.lanberio.util.CellData;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

import java.util.ArrayList;
import java.util.List;

public class DataConnectionTrace {


    /* ------------------------------------------------------------------------
     * definitions 
     */
    private final static String logTag = "RO.Monitor.DataConnectionTrace";

    /**
     * Preference key under which the encoded history is stored and cleared.
     */
    private static final String KEY_DATACONNECTION_STATE_TRACE = "KEY_DATACONNECTION_STATE_TRACE";

    /**
     * 5 * 60 * 1000 = 300000 ms, the window in which a repeated identical state is ignored.
     */
    private static final long CONNECTION_TIMEOUT = 5 * 60 * 1000;
    /**
     * Stays true only until the first entry is processed after construction, so that entry alone
     * is marked with 1.
     */
    boolean initialEntry = false;
    
    // Singleton:
    private static DataConnectionTrace instance = null;

    List<TraceRecord> entries;


    /* ------------------------------------------------------------------------
     * creation and initialization
     */

    public static DataConnectionTrace getInstance(){
        // The instance is created lazily on the first call, which also triggers the restore from
        // storage.
        if (instance == null) {
            instance = new DataConnectionTrace();
        }
        
        return instance;
    }


    private DataConnectionTrace(){
        entries = restoreTrace();
        initialEntry = true;
    }


    /* ------------------------------------------------------------------------
     * processing
     */

    public void addEntry(int state) {
        Logger.verbose(logTag, "add entry");

        // A new state equal to the last stored one is dropped if it arrives within the timeout.
        // Math.abs makes a clock that moved backwards count the same way. Example: state 2 stored
        // at t; another 2 at t+4 min is skipped, while one at t+6 min is recorded.
        if (entries != null && !entries.isEmpty()) {
            TraceRecord last = entries.get(entries.size() - 1);
            
            int lastState = last.getConnectionState();
            long lastTime = last.getTimestamp();

            long diff = Math.abs(System.currentTimeMillis() - lastTime);
            
            if(lastState == state && diff <= CONNECTION_TIMEOUT){
                return;
            }
        }

        TraceRecord entry = new TraceRecord();
        
        entry.setTimestamp(System.currentTimeMillis());
        entry.setConnectionState(state);
        entry.setMobileDataState(NetworkTools.getMobileDataState());
        // Stored as 1 for the first entry since the instance was created, otherwise 0.
        entry.setInitialEntry(initialEntry ? 1 : 0);
        entry.setNetworkOperator(getNetworkOperator());
        entry.setCellInfo(getCellInfo());
        entry.setNetworkType(getNetworkType());
        entry.setMonitoringActive(isActive());
        entry.setSignalStrength(getSignalStrength());
        entry.setServiceState(getServiceState());
        entry.setAirplaneMode(NetworkTools.getAirplaneMode());

        // Only store 500 traces
        if (entries != null && entries.size() < 500) {
            entries.add(entry);
        }
        
        // The flag is cleared even when the entry was not stored because the list was full.
        if(initialEntry){
            initialEntry = false;   
        }
    }


    private List<TraceRecord> restoreTrace(){
        Logger.verbose(logTag, "restore trace");
        List<TraceRecord> records = new ArrayList<TraceRecord>();
        
        try {
            // The stored string is Base64-decoded, then decoded by ByteCipher. It is then split
            // into records on "/" and into fields on "|". An empty or missing value yields an
            // empty list.
            String trace = PrefStore.getString(KEY_DATACONNECTION_STATE_TRACE, "");

            if (trace.length() > 0) {
                byte[] buffer;

                try {
                    buffer = Base64.decode(trace.getBytes(), Base64.NO_WRAP);
                } catch (IllegalArgumentException e) {
                    CoreMediator.countException(e);
                    // A malformed Base64 string discards the whole stored history.
                    return records;
                }
                
                buffer = ByteCipher.decode(buffer);

                // A null result from the cipher leaves the list empty.
                if(buffer != null) {
                    trace = new String(buffer);
                    
                    if (trace.length() > 0){
                        String[] entries = trace.split("/");

                        if (entries != null && entries.length > 0) {
                            for (int i = 0; i < entries.length; i++) {
                                String[] values = entries[i].split("\\|");
                                
                                // Only records with exactly 11 fields are read; the field order
                                // must match the setters used in addEntry.
                                if (values.length == 11) {

                                    TraceRecord entry = new TraceRecord();

                                    try {
                                        entry.setTimestamp(Long.valueOf(values[0]));
                                        entry.setConnectionState(Integer.valueOf(values[1]));
                                        entry.setMobileDataState(Integer.valueOf(values[2]));
                                        entry.setInitialEntry(Integer.valueOf(values[3]));
                                        entry.setNetworkOperator(Integer.valueOf(values[4]));
                                        entry.setCellInfo(values[5]);
                                        entry.setNetworkType(Integer.valueOf(values[6]));
                                        // The monitoring flag is stored as an integer and only 1
                                        // means true.
                                        entry.setMonitoringActive(Integer.valueOf(values[7]) == 1);
                                        entry.setSignalStrength(Integer.valueOf(values[8]));
                                        entry.setServiceState(Integer.valueOf(values[9]));
                                        entry.setAirplaneMode(Integer.valueOf(values[10]));
                                    } catch (NumberFormatException e) {
                                        CoreMediator.countException(e);
                                    }
                                        records.add(entry);

                                }

                            }

                        }
                    }

                }

            }
        } catch (Exception e)
        {
            // Any other failure is counted, and the records parsed so far are still returned.
            CoreMediator.countException(e);
        }
        
        return records;
    }


    public void saveTrace(){
        // An empty list writes nothing, so any previously stored value stays in place.
        if (entries != null && !entries.isEmpty()) {
            Logger.verbose(logTag, "save trace");
            StringBuilder sb = new StringBuilder();
            
            for (TraceRecord entry : entries) {
                sb.append(entry.toString());
            }
            
            // The encoding order is the reverse of restoreTrace: cipher first, then Base64 without
            // line wraps.
            byte[] buffer = ByteCipher.encode(sb.toString().getBytes());
            
            if (buffer != null) {
                buffer = Base64.encode(buffer, Base64.NO_WRAP);
                PrefsEditor editor = new PrefsEditor();
                editor.putString(KEY_DATACONNECTION_STATE_TRACE, buffer != null ? new String(buffer) : "");
                editor.commit();
            }
        }
    }

    
    /**
     * Writes an empty string, which restoreTrace treats as no history.
     */
    private void clearStorage(){
        Logger.verbose(logTag, "clear storage");
        PrefsEditor editor = new PrefsEditor();
        editor.putString(KEY_DATACONNECTION_STATE_TRACE, "");
        editor.commit();
    }


    /**
     * The block is framed as DCST{v{2}...}, with one formatted entry per record. It is written
     * only when there are entries and a builder is supplied.
     */
    public void appendTrace(StringBuilder sb) {
        if (sb != null && entries != null && !entries.isEmpty()) {
            Logger.verbose(logTag, "add trace");
            sb.append("DCST").append("{v{").append("2").append("}");
            for (TraceRecord entry : entries) {
                sb.append(entry.formatEntry());
            }
            sb.append("}");
            // Clearing both memory and storage after appending keeps an entry from being reported
            // twice.
            entries.clear();
            clearStorage();
        }
    }
    
    // For Additional Information:
    private int getServiceState(){
        // Returns -1 when there is no monitor or no known service state.
        int state = -1;

        Monitor monitor = CoreMediator.getMonitor();

        if (monitor != null) {
            
            ServiceState ss = monitor.getServiceState();

            if (ss != null) {
                state = ss.getState();
            }
        }

        return state;
    }


    /**
     * Returns -1 unless both a network type and a signal reading are available.
     */
    private int getSignalStrength(){
        int signalStrength = -1;
        Monitor monitor = CoreMediator.getMonitor();

        int netType = getNetworkType();

        SignalInfo signal = null;

        if (monitor != null) {
            signal = monitor.getSignal();
        }

        if (netType != -1 && signal != null) {
            signalStrength = signal.getSignalStrength();
        }

        return signalStrength;
    }


    private int getNetworkOperator(){
        TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();
        Integer networkOperator = 0;

        if (telephonyManager != null) {
            try {
                // The operator string is parsed as one integer. An empty or non-numeric value
                // raises NumberFormatException and leaves 0.
                networkOperator = Integer.valueOf(telephonyManager.getNetworkOperator());
            } catch (NumberFormatException e) {}
        }

        return networkOperator;
    }


    private String getCellInfo(){
        // Returns null when there is no telephony manager; otherwise it gives the text form of the
        // current cell location.
        String operatorInfo = null;
        TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();

        if (telephonyManager != null) {
            CellData cellData = new CellData();
            cellData.setLocation(CoreMediator.getCellLocation(telephonyManager));
            
            if (cellData != null) {
                operatorInfo = cellData.toString();
            }
        }

        return operatorInfo;
    }


    private int getNetworkType(){
        // Returns -1 when no telephony manager is available.
        int networkType = -1;
        TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();

        if (telephonyManager != null) {
            networkType = telephonyManager.getNetworkType();
        }

        return networkType;
    }


    private boolean isActive(){
        return CoreMediator.isActive();
    }

}
