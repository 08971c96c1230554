package com.tm.stlib;

import com.tm.speedtest.SpeedTestHistoryEntry;

import java.util.Comparator;

/**
 * Orders history entries by one column: 0 date, newest first; 1 network name; 2 download and 3
 * upload, fastest first; 4 ping, lowest first, with unmeasured (0) pings last. Ties go by date,
 * newest first.
 */
public class ROSTEntryComparator implements Comparator<SpeedTestHistoryEntry>
{
    private final int sortedBy;

    public ROSTEntryComparator(final int sortedBy) {
        this.sortedBy = sortedBy;
    }

    @Override
    public int compare(final SpeedTestHistoryEntry e1, final SpeedTestHistoryEntry e2) {
        int result = 0;
        switch (this.sortedBy) {
            case 1:
                result = String.valueOf(e1.getNetwork()).compareTo(String.valueOf(e2.getNetwork()));
                break;
            case 2:
                result = Integer.compare(e2.getSpeedDownlink(), e1.getSpeedDownlink());
                break;
            case 3:
                result = Integer.compare(e2.getSpeedUplink(), e1.getSpeedUplink());
                break;
            case 4:
                result = Boolean.compare(e1.getPingMin() <= 0, e2.getPingMin() <= 0);
                if (result == 0) {
                    result = Double.compare(e1.getPingMin(), e2.getPingMin());
                }
                break;
            default:
                break;
        }
        if (result == 0) {
            result = Long.compare(e2.getTime(), e1.getTime());
        }
        return result;
    }
}
