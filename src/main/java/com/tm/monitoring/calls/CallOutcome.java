package com.tm.monitoring.calls;

/**
 * Outcome of one call as written in CT{..}: the origin (1 with a pre-call stage, 2 without) in
 * the units and the failure (0, or 10 for a call that never connected) on top of it, so 11 is a
 * failed call that began with a pre-call stage.
 */
public class CallOutcome {

    private int origin = 0;
    private int failure = 0;

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public int getCode() {
        return origin + failure;
    }
}
