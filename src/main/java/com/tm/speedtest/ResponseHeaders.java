/*
 * Collects response headers as a flat list of names and trimmed values and answers Content-Type
 * and Content-Length lookups, caching the answers it finds.
 */
package com.tm.speedtest;

import java.util.ArrayList;

public final class ResponseHeaders
{
    int contentLength;
    String contentType;
    ArrayList<String> headers;
    int bodyLength;

    public ResponseHeaders()
    {
        this.contentLength = -1;
        this.contentType = null;
        this.headers = new ArrayList<>();
    }

    // headers are stored as consecutive name/value pairs
    public void addHeader(final String name, final String value)
    {
        this.headers.add(name);
        this.headers.add(value.trim());
    }

    /**
     * Names match case-insensitively and the first Content-Type wins. A missing header caches "",
     * so headers added after the first call are not seen.
     */
    public String getContentType()
    {
        if (this.contentType == null) {
            final int n = this.headers.size() - 1;
            for (int i = 0; i < n; i += 2) {
                final String s = this.headers.get(i);
                final String s2 = this.headers.get(i + 1);
                if ("Content-Type".equalsIgnoreCase(s)) {
                    this.contentType = s2;
                    break;
                }
            }
            if (this.contentType == null) {
                this.contentType = "";
            }
            return this.contentType;
        }
        return this.contentType;
    }

    /**
     * -1 means not yet found, so without the header each call searches again. An unparsable value
     * sets 0 and the search continues: values "abc" then "12" give 12, while "abc" alone gives 0,
     * which is kept from then on.
     */
    public int getContentLength()
    {
        if (this.contentLength < 0) {
            final int n = this.headers.size() - 1;
            for (int i = 0; i < n; i += 2) {
                final String s = this.headers.get(i);
                final String s2 = this.headers.get(i + 1);
                if ("Content-Length".equalsIgnoreCase(s)) {
                    try {
                        this.contentLength = Integer.parseInt(s2);
                        break;
                    }
                    catch (Exception ex) {
                        this.contentLength = 0;
                    }
                }
            }
            return this.contentLength;
        }
        return this.contentLength;
    }
}
