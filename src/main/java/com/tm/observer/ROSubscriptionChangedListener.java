package com.tm.observer;

/**
 * Told by {@link Observer2} when the active subscriptions (SIMs) change.
 */
public interface ROSubscriptionChangedListener
{
    void onSubscriptionChanged();
}
