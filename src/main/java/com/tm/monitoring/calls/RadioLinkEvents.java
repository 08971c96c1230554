package com.tm.monitoring.calls;

import com.lanberio.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the stored lists and maps by reference as given. Any of them may be null.
 */
public class RadioLinkEvents {

    private ArrayList<Long> accessTimes;
    private ArrayList<Long> connectTimes;
    private HashMap<Long, String> disconnectCauses;
    private HashMap<Long, String> releaseCauses;

    public RadioLinkEvents(ArrayList<Long> accessTimes, ArrayList<Long> connectTimes,
                           HashMap<Long, String> disconnectCauses, HashMap<Long, String> releaseCauses) {

        this.accessTimes = accessTimes;
        this.connectTimes = connectTimes;
        this.disconnectCauses = disconnectCauses;
        this.releaseCauses = releaseCauses;
    }

    /**
     * Returns -1 when there are no access times. The same sentinel is used for connect times.
     */
    public Long getEarliestAccess() {
        return accessTimes == null ? -1L :
                accessTimes.size() == 0 ?
                        -1L : Collections.min(accessTimes);
    }

    public Long getEarliestConnect() {
        return connectTimes == null ? -1L :
                connectTimes.size() == 0 ?
                        -1L : Collections.min(connectTimes);
    }

    public void dumpEvents(StringBuilder sb) {
        sb.append("RLE{" + buildEventDump() + "}");
    }

    /**
     * Access and connect entries are written only when an earliest time exists. Cause entries
     * follow HashMap order, which is not chronological.
     */
    private String buildEventDump() {

        StringBuilder sb = new StringBuilder();

        Long earliestAccess = getEarliestAccess();
        if(earliestAccess != null && earliestAccess != -1) {
            sb.append("AL{" + DateUtil.formatTimestamp(earliestAccess) + "}");
            for (Long t : accessTimes) {
                if (t != null)
                    sb.append("rat{" + DateUtil.formatTimestamp(t) + "}");
            }
        }

        Long earliestConnect = getEarliestConnect();
        if(earliestConnect != null && earliestConnect != -1) {
            sb.append("CT{" + DateUtil.formatTimestamp(earliestConnect) + "}");
            for (Long t : connectTimes) {
                if (t != null)
                    sb.append("rct{" + DateUtil.formatTimestamp(t) + "}");
            }
        }

        if (disconnectCauses != null && !disconnectCauses.isEmpty()) {
            for (Map.Entry<Long, String> dc : disconnectCauses.entrySet()) {
                // Braces are stripped from the cause text so it cannot break the brace-delimited
                // format.
                if (dc != null && dc.getKey() != null && dc.getValue() != null)
                    sb.append("rdc{" + DateUtil.formatTimestamp(dc.getKey()) + "|" +
                            dc.getValue().replace("{", "").replace("}", "") + "}");
            }
        }

        if(releaseCauses != null && !releaseCauses.isEmpty()) {
            for (Map.Entry<Long, String> rc : releaseCauses.entrySet()) {
                if (rc != null && rc.getKey() != null && rc.getValue() != null)
                    sb.append("rfc{" + DateUtil.formatTimestamp(rc.getKey()) + "|" +
                            rc.getValue().replace("{", "").replace("}", "") + "}");
            }
        }
        return sb.toString();
    }
}
