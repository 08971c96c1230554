/*
 * Keeps the list of active modes, with at most one per type when entries go through addMode,
 * stores the list in preferences and reports each state change to the server. A change is applied
 * in memory first. sendModeUpdate then posts a status request whose listener later clears
 * switched-off modes, persists the list and fires the caller's callback. load must run to restore
 * stored modes before lookups can see them.
 */
package com.tm.config;

import android.util.Base64;

import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefStore;
import com.lanberio.util.ByteCipher;
import com.lanberio.util.NetworkRequests;
import com.lanberio.util.ServerHelperResponseListener;
import com.lanberio.util.ServerRequestConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModeManager {
    List<ModeConfig> modes;

    public ModeManager() {
        this.modes = new ArrayList<>();
    }

    /**
     * Returns the first entry whose type matches, or null when none does.
     */
    public ModeConfig findMode(ModeConfig.Type type) {
        if (!modes.isEmpty()) {
            for (ModeConfig mode : modes) {
                if (mode.type == type) {
                    return mode;
                }
            }
        }
        return null;
    }

    /**
     * An existing entry of the same type is left untouched and no request is sent. A null mode is
     * ignored.
     */
    public void addIfAbsent(ModeConfig mode, ROContext.DeanonymisationModeChanged callback) {
        if (mode != null && !hasMode(mode.type))
            addMode(mode, callback);
    }

    /**
     * Replaces any entry of the same type and stores the list at once, then sends the update, so
     * the new entry is persisted even if the request never completes.
     */
    public void addMode(ModeConfig mode, ROContext.DeanonymisationModeChanged callback) {
        if (modes == null) {
            modes = new ArrayList<>();
        }
        removeMode(mode.type);
        modes.add(mode);
        persist();
        sendModeUpdate(mode, callback);
    }

    public void setEnabled(ModeConfig.Type type, boolean enable, ROContext.DeanonymisationModeChanged callback) {
        // Enabling sets ON with responded true; disabling sets OFF_MANUAL with responded false.
        applyState(type, enable ? ModeConfig.State.ON : ModeConfig.State.OFF_MANUAL, enable, callback);
    }

    /**
     * Does nothing, and never calls the callback, when no entry of this type exists. The list is
     * not persisted here but in the listener's finish step.
     */
    private void applyState(ModeConfig.Type type, ModeConfig.State state, boolean responded, ROContext.DeanonymisationModeChanged callback) {
        ModeConfig mode = findMode(type);

        if (mode != null) {
            mode.state = state;
            mode.responded = responded;
            sendModeUpdate(mode, callback);
        }
    }

    /**
     * Removes only the last matching index, so a list holding one entry per type loses exactly
     * that entry.
     */
    private void removeMode(ModeConfig.Type type) {
        int index = -1;
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).type == type) {
                index = i;
            }
        }
        if (index > -1) {
            modes.remove(index);
        }
    }

    /**
     * Writes all modes as one JSON array, scrambled with ByteCipher and then Base64-encoded with flag 2
     * (NO_WRAP). load reverses these steps with the same key, so both must change together.
     */
    private void persist() {
        if (modes == null) {
            return;
        }

        try {
            JSONArray array = new JSONArray();
            for (ModeConfig mode : modes) {
                array.put(mode.toJson());
            }

            byte[] serialized = array.toString().getBytes();
            ByteCipher.encrypt(serialized, 0, serialized.length, -8526607216885045059L);
            PrefStore.setAnonModes(Base64.encodeToString(serialized, 2));
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Replaces modes with a new list only after the stored text decodes and parses as a JSON
     * array. Entries whose type the factory does not recognise are skipped. Any exception is
     * counted and may leave the new list partly filled.
     */
    public void load() {
        try {
            String serialized = PrefStore.getAnonModes();
            if (serialized == null || serialized.length() == 0) {
                return;
            }

            byte[] array = Base64.decode(serialized.getBytes(), 2);
            ByteCipher.decrypt(array, 0, array.length, -8526607216885045059L);

            serialized = new String(array);
            JSONArray json = new JSONArray(serialized);
            modes = new ArrayList<>();

            if (json != null && json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    ModeConfig mode = ModeFactory.create(json.getJSONObject(i));
                    if (mode != null) {
                        modes.add(mode);
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    public boolean hasMode(ModeConfig.Type type) {
        return findMode(type) != null;
    }

    /**
     * Appends, for example, dAM{e0{...}e1{...}} with each entry's log string, or dAM{state{0}}
     * when the list is empty. Nothing is appended while modes is null.
     */
    public void appendState(StringBuilder sb) {
        if (modes != null) {
            sb.append("dAM{");
            if (!modes.isEmpty()) {
                for (int i = 0; i < modes.size(); i++) {
                    sb.append("e" + i + modes.get(i).toLogString());
                }
            } else {
                sb.append("state{" + ModeConfig.State.OFF_MANUAL.ordinal() + "}");
            }
            sb.append("}");
        }
    }

    private void sendModeUpdate(final ModeConfig mode, final ROContext.DeanonymisationModeChanged callback) {
        ServerRequestConfig config = new ServerRequestConfig();
        config.mode = serverCode(mode.state);
        config.listener = new ServerHelperResponseListener() {
            @Override
            public void onFailure() {
                finish();
            }

            @Override
            public void onMessage(String body) {
            }

            @Override
            public void onResponse(JSONObject json) {
            }

            // Clears the text. For OFF_REMOTE or OFF_MANUAL it removes the entry, first resetting
            // random ids if the entry had responded; ON entries stay. The list is then persisted
            // and the callback notified.
            private void finish() {
                if (mode.text != null && mode.text.length() > 0) {
                    mode.text = "";
                }

                if (mode.state == ModeConfig.State.OFF_REMOTE || mode.state == ModeConfig.State.OFF_MANUAL) {
                    if (mode.responded) {
                        PrefStore.resetRandomIds();
                    }
                    removeMode(mode.type);
                }

                persist();

                if (callback != null) {
                    callback.onModeStateChanged();
                }
            }

            @Override
            public void onDelay(long l) {

            }

            @Override
            public void onTimestamp(long l) {

            }
        };

        // The request message is the monitor's full status text, or empty when no monitor exists.
        StringBuilder sb = new StringBuilder(50000);
        Monitor monitor = CoreMediator.getMonitor();
        if (monitor != null) {
            monitor.appendStatus(sb);
        }
        config.message = sb.toString();
        config.retry = true;
        config.code = 102;
        NetworkRequests.startTask(config);
    }

    private int serverCode(ModeConfig.State state) {
        // Both off states map to 12 and ON maps to 13.
        return state == ModeConfig.State.OFF_MANUAL || state == ModeConfig.State.OFF_REMOTE ? 12 : 13;
    }

    public static boolean isModeCommand(long id) {
        return id == 1992022801L || id == 1992022802L;
    }

    /**
     * Both recognised ids switch USER_ONLY to OFF_REMOTE. Only the second sets responded, which
     * makes finish reset random ids when it drops the entry.
     */
    public void handleCommand(long id) {
        if (id == 1992022801L) {
            applyState(ModeConfig.Type.USER_ONLY, ModeConfig.State.OFF_REMOTE, false, null);
        } else if (id == 1992022802L) {
            applyState(ModeConfig.Type.USER_ONLY, ModeConfig.State.OFF_REMOTE, true, null);
        }
    }
}
