/*
 * Sends one message to the servers, or drains the stored backlog when no message is set, and keeps
 * the shared transmission counters up to date. Under a lock shared by all tasks, run loads the
 * counters and builds a send count from the version, the sequence number and the attempt number.
 * It adds a header or prefix, tries a live send and stores the encrypted message if that fails.
 * sendMessage tries each server URL in turn and passes response fields to the listener. After the
 * lock is released, handleResult updates the monitor or the stored version code.
 */
package com.lanberio.util;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.settings.NetworkConfig;
import com.tm.prefs.PrefStore;
import com.tm.prefs.TxCounters;

class FetchTask implements Runnable {
    /**
     * Static, so loading counters, assigning sequence numbers, using the stored-message table and
     * saving stats happen for one task at a time across all instances.
     */
    private static final Object sLock = new Object();
    /**
     * Not final because run adds a header or prefix to it and clearPayload sets it to null once
     * the run ends.
     */
    private String message;
    private final int messageType;
    private final boolean deferred;
    private final int operatorCode;
    private final int category;
    private final boolean timestamped;
    private final String prefix;
    private ServerHelperResponseListener listener;
    /**
     * When true, a message not delivered live is written to the stored-message table for a later
     * resend.
     */
    private boolean resendOnSuccess;
    private int retryCount;

    /**
     * One row of the stored-message table; sendCount keeps the same layout run builds: version,
     * sequence counter and attempt count in the low byte.
     */
    class PendingMessage {
        int rowId;
        long timestamp;
        String payload;
        int type;
        int sendCount;
        int operator;
        int connectionType;
    }

    public FetchTask(ServerRequestConfig serverRequestConfig) {
        this.message = serverRequestConfig.message;
        this.messageType = serverRequestConfig.code;
        this.deferred = serverRequestConfig.deferred;
        this.operatorCode = serverRequestConfig.port;
        this.category = serverRequestConfig.mode;
        this.timestamped = serverRequestConfig.timestamped;
        this.prefix = serverRequestConfig.prefix;
        this.listener = serverRequestConfig.listener;
        this.resendOnSuccess = serverRequestConfig.retry;
        this.retryCount = serverRequestConfig.retryCount;
    }

    public void clearPayload() {
        this.message = null;
    }

    @Override
    public void run() {
        boolean sent = false;
        DataHelper dataHelperInstance = CoreMediator.getDataHelper();
        int messageVersion = CoreMediator.getConfig().getMessageVersion();
        TxCounters txCounters = null;
        synchronized (sLock) {
            try {
                txCounters = PrefStore.loadTxCounters();
                try {
                    if (message != null) {
                        // top byte: message version, next two bytes: sequence counter
                        int sendCount = 0;
                        Date now = new Date();
                        // Type 103 gets no version or sequence bits and does not advance the
                        // counter, so its send count starts at zero.
                        if (messageType != 103) {
                            int version = (messageVersion <= 0 || messageVersion > 255)
                                ? 0xFF
                                : messageVersion;
                            // Versions outside 1..255 become 0xFF so they fit the top byte.
                            // Example: version 5 with counter 0x0012 gives 0x05001200, and the
                            // live attempt below raises it to 0x05001201.
                            sendCount = version << 24;
                            if (txCounters != null) {
                                int counter = txCounters.number & 0xFFFF;
                                sendCount |= counter << 8;
                                txCounters.number++;
                                // Keeps the counter in 16 bits, so 0xFFFF wraps to 0 on the next
                                // message.
                                txCounters.number &= 0xFFFF;
                            }
                        }
                        // Decoration only happens when counters loaded; the timestamped header
                        // takes precedence and the prefix is skipped then.
                        if (txCounters != null) {
                            if (timestamped) {
                                String entryHeader = SystemInfoWriter.buildFullMessage(true, now);
                                this.message = entryHeader + this.message;
                            } else if (prefix != null && prefix.length() > 0) {
                                this.message = prefix + this.message;
                            }
                        }
                        boolean storeMessage = resendOnSuccess;
                        // Type 102 is tried even without a usable network, while a deferred task
                        // skips the live send and goes straight to storage.
                        boolean networkOk = NetworkTools.isNetworkUsable() || messageType == 102;
                        if (networkOk & !deferred) {
                            sendCount++;
                            boolean sendResult = sendMessage(this.message, messageType, now,
                                txCounters, sendCount, false, operatorCode, category,
                                listener, retryCount);
                            if (sendResult) {
                                sent = true;
                                // A live success flushes older stored messages and keeps this one
                                // out of storage.
                                sendStoredMessages(txCounters, listener);
                                storeMessage = false;
                            }
                        }
                        if (storeMessage) {
                            deleteExpiredMessages(txCounters);
                            // The table is capped at 30 rows; when full, the new message is
                            // discarded and counted as dropped instead.
                            if (dataHelperInstance.countTxMessages() < 30) {
                                PendingMessage pendingMessage = new PendingMessage();
                                // Stored encrypted; sendStoredMessages decrypts the payload before
                                // resending.
                                pendingMessage.payload = ServerHelper.encryptString(this.message);
                                pendingMessage.type = messageType;
                                pendingMessage.timestamp = now.getTime();
                                pendingMessage.sendCount = sendCount;
                                pendingMessage.operator = operatorCode;
                                pendingMessage.connectionType = category;
                                dataHelperInstance.saveTxMessage(pendingMessage);
                            } else if (txCounters != null) {
                                txCounters.dropped++;
                            }
                        }
                    } else {
                        // With no payload the task only drains the stored backlog.
                        sendStoredMessages(txCounters, listener);
                    }
                } catch (Exception error) {
                    // Errors here are counted, but the counters are still saved on the next line.
                    CoreMediator.countException(error);
                }
                PrefStore.saveStats(txCounters, CoreMediator.getActivityLog());
            } catch (Exception innerError) {
                CoreMediator.countException(innerError);
            }
        }
        // Runs after the lock is released, whether or not the send succeeded.
        clearPayload();
        handleResult(sent);
    }

    private void handleResult(boolean sent) {
        // Only operator 26200 with category 4 reports to the monitor: an event on success, a
        // refresh request on failure.
        if ((26200 == operatorCode) && (4 == category)) {
            Monitor monitorInstance = CoreMediator.getMonitor();
            if (monitorInstance != null) {
                if (sent) {
                    monitorInstance.recordEvent();
                } else {
                    monitorInstance.requestRefresh();
                }
            }
        }
        // The current version code is saved for category 6 even when the send failed.
        if (6 == category) {
            int versionCode = CoreMediator.getConfig().getVersionCode();
            PrefStore.setLastVersionCode(versionCode);
            CoreMediator.setLastVersionCode(versionCode);
            Logger.verbose("RO.ServerHelper.Version",
                "version code changed: message sent, updated version code");
        }
    }

    private static void deleteExpiredMessages(TxCounters txCounters) {
        DataHelper dataHelperInstance = CoreMediator.getDataHelper();
        // The delete query runs only when rows exist, and each deleted row is added to the dropped
        // count.
        if (dataHelperInstance.countTxMessages() > 0) {
            long cutoffTime = 2592000000L;  // 30 days
            int result = dataHelperInstance.deleteTxMessagesOlderThan(cutoffTime);
            if (result > 0 && txCounters != null) {
                txCounters.dropped += result;
            }
        }
    }

    public void sendStoredMessages(TxCounters txCounters, ServerHelperResponseListener serverHelperResponseListener) {
        try {
            DataHelper dataHelperInstance = CoreMediator.getDataHelper();
            deleteExpiredMessages(txCounters);
            // At most 20 messages are resent per pass on Wi-Fi and 5 otherwise.
            int remaining = NetworkTools.isWifiConnected() ? 20 : 5;
            int attempts = 0;
            int lastRowId = -1;
            // The loop goes on only after a send and its row deletion both succeed; every other
            // outcome returns, and 30 passes is a hard limit.
            while (attempts < 30 && remaining > 0 && dataHelperInstance.countTxMessages() > 0) {
                attempts++;
                PendingMessage pendingMessage = new PendingMessage();
                // stop when nothing could be read or the same row comes back again
                if (!dataHelperInstance.loadTxMessage(pendingMessage)
                        || attempts > 1 && lastRowId == pendingMessage.rowId) {
                    return;
                }
                lastRowId = pendingMessage.rowId;
                // The low byte counts attempts and stops at 255 so it never spills into the
                // counter bits. Example: a row stored at attempt 1 is resent as attempt 2; if that
                // fails the row is updated, and a failed attempt 3 deletes it.
                int sendCount = (pendingMessage.sendCount & 0xFF) + 1;
                if (sendCount < 256) {
                    pendingMessage.sendCount++;
                }
                remaining--;
                String messageData = ServerHelper.decryptString(pendingMessage.payload);
                boolean sendResult = sendMessage(messageData, pendingMessage.type,
                    new Date(), txCounters, pendingMessage.sendCount, true,
                    pendingMessage.operator, pendingMessage.connectionType,
                    serverHelperResponseListener, 0);
                if (sendResult) {
                    if (dataHelperInstance.deleteTxMessage(pendingMessage.rowId)) {
                        continue;
                    }
                    // If the delivered row cannot be deleted, stopping prevents sending it again.
                    return;
                }
                if (sendCount >= 3) {
                    dataHelperInstance.deleteTxMessage(pendingMessage.rowId);
                    return;
                }
                dataHelperInstance.updateTxFlags(pendingMessage.rowId, pendingMessage.sendCount);
                return;
            }
        } catch (Exception error) {
            CoreMediator.countException(error);
        }
    }

    private boolean sendMessage(String messageContent, int type, Date timestamp, TxCounters txCounters, int sendCount, boolean matchOperator, int operator, int category, ServerHelperResponseListener serverHelperResponseListener, int retryCount) {
        boolean result = false;
        String[] serverUrls;
        boolean isSpecialMessage;
        int dataType;
        String encryptedPayload;
        try {
            serverUrls = NetworkRequests.getServerUrls(operator);
            // Every type except 103 gets the full payload processing and is counted in the
            // transmission counters below.
            isSpecialMessage = type != 103;
            boolean processData = type != 103;
            dataType = type != 103 ? 1 : 0;
            // A null message is sent as the literal text "null".
            String adjustedMessage = messageContent == null ? "null" : messageContent;
            // Resends from storage pass true here, so those messages get a fresh header with the
            // current time.
            if (isSpecialMessage && matchOperator) {
                String header = SystemInfoWriter.buildHeaderMessage(true, timestamp);
                adjustedMessage = header + adjustedMessage;
            }
            SystemClock.elapsedRealtime();
            encryptedPayload = ServerHelper.buildPayload(adjustedMessage, true, processData, isSpecialMessage, txCounters, sendCount, category);
            if (messageContent != null) {
                String.valueOf(messageContent.length());
            }
        } catch (Exception error) {
            CoreMediator.countException(error);
            return result;
        }
        // URLs are tried in order until one reports success.
        for (int serverIndex = 0; serverIndex < serverUrls.length; serverIndex++) {
            String currentUrl = serverUrls[serverIndex];
            String errorMessage;
            JSONObject jsonObject;
            try {
                if (serverHelperResponseListener != null) {
                    serverHelperResponseListener.onFailure();
                }
                errorMessage = "";
                byte[] responseBytes = null;
                try {
                    responseBytes = NetworkRequests.postBytes(currentUrl + "PostPlain", encryptedPayload, retryCount);
                } catch (IOException ioException) {
                    errorMessage = ioException.getMessage();
                }
                String responseString = "";
                if (responseBytes != null) {
                    responseString = new String(responseBytes);
                }
                // Removes the escaping around a quoted nested object, so {"a":"{\"b\":1}"} becomes
                // {"a":{"b":1}} before parsing.
                String adjustedResponseString = NetworkConfig.getInstance().adjustLabel(responseString)
                              .replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
                jsonObject = new JSONObject(adjustedResponseString);
                int outCode = -1;
                if (jsonObject != null) {
                    outCode = jsonObject.optInt("status", -1);
                    jsonObject.optInt("length", -1);
                }
                // Success needs status 10 or 100 and no I/O error message.
                if (10 != outCode && 100 != outCode || errorMessage.length() != 0) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception serverError) {
                // A response that cannot be parsed moves on to the next URL without calling
                // onMessage.
                CoreMediator.countException(serverError);
                continue;
            }
            try {
                if (!result) {
                    if (serverHelperResponseListener != null) {
                        serverHelperResponseListener.onMessage(errorMessage);
                    }
                    continue;
                }
                if (serverHelperResponseListener != null) {
                    serverHelperResponseListener.onResponse(jsonObject);
                }
                if (jsonObject != null) {
                    // The config and taskdef fields are optional; a bad value is counted and does
                    // not undo the success.
                    if (jsonObject.has("config")) {
                        try {
                            long timestamp2 = jsonObject.getLong("config");
                            if (serverHelperResponseListener != null) {
                                serverHelperResponseListener.onTimestamp(timestamp2);
                            }
                        } catch (Exception parseError) {
                            CoreMediator.countException(parseError);
                        }
                    }
                    if (jsonObject.has("taskdef")) {
                        try {
                            long taskDef = jsonObject.getLong("taskdef");
                            if (serverHelperResponseListener != null) {
                                serverHelperResponseListener.onDelay(taskDef);
                            }
                        } catch (Exception taskError) {
                            CoreMediator.countException(taskError);
                        }
                    }
                }
                break;
            } catch (Exception responseError) {
                CoreMediator.countException(responseError);
            }
        }
        // Type 103 never changes the counters.
        if (txCounters != null && dataType != 0) {
            try {
                if (result) {
                    if (isSpecialMessage) {
                        // A delivered message resets the counters to one success with no failures
                        // or drops.
                        txCounters.success = 1;
                        txCounters.failed = 0;
                        txCounters.dropped = 0;
                        return result;
                    }
                    txCounters.success++;
                    return result;
                }
                txCounters.failed++;
                // A failed attempt whose low byte has reached 3 is also counted as dropped.
                if ((sendCount & 0xFF) >= 3) {
                    txCounters.dropped++;
                }
                return result;
            } catch (Exception counterError) {
                CoreMediator.countException(counterError);
                return result;
            }
        }
        return result;
    }
}
