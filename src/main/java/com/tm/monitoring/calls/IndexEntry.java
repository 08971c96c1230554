package com.tm.monitoring.calls;

/**
 * One entry of a CallRecordIndex, stored under its uuid.
 */
public class IndexEntry {
}
