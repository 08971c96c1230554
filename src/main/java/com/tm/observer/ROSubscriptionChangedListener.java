package com.tm.observer;

/**
 * Told by {@link Observer} when the active subscriptions (SIMs) change.
 */
public interface ROSubscriptionChangedListener
{
    void onSubscriptionChanged();
}
