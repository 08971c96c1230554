package com.tm.limits;

/**
 * Callbacks for a limit crossing its warning level or its limit.
 */
public interface LimitListener
{
    /**
     * Callback that is invoked if a limit warning level is reached.
     *
     * @param limit the limit whose warning level was reached
     */
    void onWarningReached(Limit limit);

    /**
     * Callback that is invoked if a limit is reached.
     *
     * @param limit the limit that was reached
     */
    void onLimitReached(Limit limit);
}
