package com.tm.monitoring;

public class Monitor {
}
