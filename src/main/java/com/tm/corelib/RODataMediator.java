package com.tm.corelib;

public class RODataMediator {
}
