package com.tm.observer;

import com.tm.signal.SignalInfo;

/**
 * Told by {@link Observer} about each new signal sample.
 */
public interface ROSignalStrengthEvaluatedChangedListener
{
    void onSignalStrengthEvaluatedChanged(SignalInfo signalInfo);
}
