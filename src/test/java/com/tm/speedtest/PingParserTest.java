package com.tm.speedtest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PingParserTest {
    private static final String OUTPUT = "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
            + "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.040 ms\n"
            + "--- 127.0.0.1 ping statistics ---\n"
            + "1 packets transmitted, 1 received, 0% packet loss, time 0ms\n"
            + "rtt min/avg/max/mdev = 0.040/0.050/0.060/0.010 ms\n";

    @Test
    public void parsesTheSummaryLine() {
        PingResult result = PingParser.buildPingResult(OUTPUT, "127.0.0.1", 0, null);
        assertEquals(0.040, result.minPing, 1e-9);
        assertEquals(0.050, result.avgPing, 1e-9);
        assertEquals(0.060, result.maxPing, 1e-9);
        assertEquals(0.010, result.jitter, 1e-9);
        assertEquals(0, result.errorCode);
    }

    @Test
    public void emptyOutputIsAnError() {
        assertEquals(506, PingParser.buildPingResult("", "127.0.0.1", 0, null).errorCode);
    }
}
