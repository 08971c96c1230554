package com.tm.stlib;

import com.tm.speedtest.STProgressListener;

/**
 * Base of the speed test listeners; the progress callback comes from STProgressListener.
 */
public interface ROSpeedTestListener extends STProgressListener {
}
