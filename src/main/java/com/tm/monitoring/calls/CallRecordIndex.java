package com.tm.monitoring.calls;

import java.util.HashMap;

/**
 * Index of entries keyed by uuid, plus an optional tag and timestamp.
 */
public class CallRecordIndex {

    private Long timestamp;
    private String tag;
    private HashMap<String, IndexEntry> entries;

    public CallRecordIndex(int reservedEntries) {
        entries = new HashMap<>(reservedEntries);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public HashMap<String, IndexEntry> getEntries() {
        return entries;
    }

    /**
     * The first entry for a uuid wins. Later duplicates are ignored.
     */
    public void addEntry(String uuid, IndexEntry entry) {
        if(!entries.containsKey(uuid)) entries.put(uuid, entry);
    }
}
