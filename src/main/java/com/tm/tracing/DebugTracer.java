package com.tm.tracing;

import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

/**
 * Debug trace of timed events, written to the log.
 */
public class DebugTracer {

    private static DebugTracer instance = null;

    public static synchronized DebugTracer getInstance() {
        if (instance == null) {
            instance = new DebugTracer();
        }
        return instance;
    }

    public void traceWithTime(String tag, long time) {
        Logger.verbose(tag, TimeFormat.format(time));
    }

    public void traceWithTimeAndDetail(String tag, long time, String detail) {
        Logger.verbose(tag, TimeFormat.format(time) + " " + detail);
    }
}
