package com.tm.corelib;

public class ROContext {
}
