/*
 * Describes a speed test server by a combined id, a URL template, a server count and a label, and
 * builds request URLs from the template.
 */
package com.tm.speedtest;

public class ServerEndpoint
{
    private int groupId;
    private int serverId;
    private String urlTemplate;
    private int serverCount;
    private String label;
    
    public ServerEndpoint() {
        this(1001, "", 1, "");
    }
    
    public ServerEndpoint(final int n, final String urlTemplate, final int n2, final String label) {
        super();
        // The id splits at 1000, so 1001 gives group 1 and server 1; serverCount is at least 1.
        this.groupId = n / 1000;
        this.serverId = n % 1000;
        this.urlTemplate = urlTemplate;
        this.serverCount = Math.max(1, n2);
        this.label = label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    // spreads requests over the servers by picking an index from the current time
    String buildUrl() {
        final long currentTimeMillis = System.currentTimeMillis();
        String s = this.urlTemplate;
        if (this.serverCount > 1) {
            // The index runs from 1 to serverCount: with 3 servers, a time of 1200 ms gives 0,
            // which is mapped to 3. With one server the template is returned unchanged.
            int n = (int)(currentTimeMillis % this.serverCount);
            if (n == 0) {
                n = this.serverCount;
            }
            s = s.replace("[SERVER_IDX]", String.valueOf(n));
        }
        return s;
    }
    
    public boolean isUnset() {
        return this.groupId == 0 && this.serverId == 0;
    }
    
    public boolean isInRange(final int n) {
        return n >= this.groupId && this.serverId >= n;
    }
}
