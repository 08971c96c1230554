package com.tm.monitoring;

public class TMService {
}
