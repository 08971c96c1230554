/*
 * Turns raw ping command output into a PingResult. buildPingResult reads the min, average, max and
 * deviation figures from the summary after "---". averagePingTime works from the per-reply "time="
 * values instead and returns a rounded-down mean of the fastest three.
 */
package com.tm.speedtest;

import java.util.Arrays;

public class PingParser
{
    public static PingResult buildPingResult(final String rawOutput, final String host, int errorCode, final String errorMessage) {
        final PingResult pingResult = new PingResult();
        pingResult.errorCode = errorCode;
        pingResult.errorMessage = errorMessage;
        pingResult.rawOutput = ((rawOutput == null) ? "" : rawOutput);
        pingResult.host = ((host == null) ? "" : host);
        // Empty or null output replaces any error code passed in with 506; otherwise the passed
        // code stays unless the figures fail to parse.
        if (rawOutput == null || rawOutput.length() == 0) {
            pingResult.errorCode = 506;
            pingResult.errorMessage = "Invalid ping response";
        }
        else {
            // summary line after "---": "rtt min/avg/max/mdev = a/b/c/d ms"
            final int index = rawOutput.indexOf("---");
            int index2 = index;
            // The " = " search starts at the beginning of the output. It is skipped when "---" is
            // missing or at position 0, which leaves n at or below 0, so nothing is parsed.
            if (index > 0) {
                index2 = rawOutput.indexOf(" = ");
            }
            int n = index2;
            if (index2 > 0) {
                n = index2 + 3;
            }
            // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", n points just past " = " and
            // index3 is the space before "ms". The four split parts then fill min, avg, max and
            // jitter.
            final int index3 = rawOutput.indexOf(" ", n);
            if (n > 0 && index3 > n) {
                final String[] split = rawOutput.substring(n, index3).split("/");
                if (split != null && split.length == 4) {
                    try {
                        pingResult.minPing = Double.parseDouble(split[0]);
                        pingResult.avgPing = Double.parseDouble(split[1]);
                        pingResult.maxPing = Double.parseDouble(split[2]);
                        pingResult.jitter = Double.parseDouble(split[3]);
                    }
                    catch (Exception ex) {
                        pingResult.errorCode = 506;
                        pingResult.errorMessage = "Can not parse ping values";
                    }
                }
            }
        }
        return pingResult;
    }
    
    public static double averageOfResult(final PingResult pingResult) {
        return averagePingTime(pingResult.rawOutput);
    }
    
    // average of the three lowest of exactly five "time=" values, 0 otherwise
    public static double averagePingTime(final String s) {
        double n = 0.0;
        if (s != null && s.length() != 0) {
            final double[] times = new double[5];
            final int length = s.length();
            int index = s.indexOf("time=", 0);
            int msIndex = s.indexOf("ms", index);
            int count = 0;
            while (index > 0 && msIndex > index && msIndex < length) {
                final int valueStart = index + "time=".length();
                if (msIndex > valueStart) {
                    final String substring = s.substring(valueStart, msIndex);
                    // Once five values are stored, count stops at 5, so output with more replies
                    // uses the first five. An unparsable value still counts and leaves 0 in its
                    // slot.
                    if (count >= 0 && count < times.length) {
                        try {
                            times[count] = Double.parseDouble(substring.trim());
                        }
                        catch (Exception ex) {}
                        ++count;
                    }
                }
                index = s.indexOf("time=", valueStart);
                msIndex = s.indexOf("ms", index);
            }
            if (count == 5) {
                Arrays.sort(times);
                for (int i = 0; i < 3; ++i) {
                    n += times[i];
                }
                // Example: 12.4, 10.2, 11.9, 30.0 and 15.5 sort to put 10.2, 11.9 and 12.4 first;
                // these sum to 34.5 and give 11.5, which is cut to 11.0.
                n = (int)(n / 3.0);
            }
        }
        return n;
    }
}
