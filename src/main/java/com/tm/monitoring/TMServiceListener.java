package com.tm.monitoring;

/**
 * Told when the monitoring service has started or terminated. Calls arrive on the main thread.
 */
public interface TMServiceListener {

    enum State {
        STARTED,
        TERMINATED
    }

    void onServiceStarted();

    void onServiceTerminated();
}
