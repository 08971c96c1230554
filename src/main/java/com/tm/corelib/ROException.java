package com.tm.corelib;

/**
 * Raised by the core library when its configuration cannot be used.
 */
public class ROException extends Exception {

    public ROException(String message) {
        super(message);
    }
}
