package com.tm.monitoring;

/**
 * A message source whose persisted chunks are written into the report as "tag{version content
 * suffix}". The tag and version are registered through CoreMediator.addMessage.
 */
public interface TMMessage {

    /**
     * Builds the closing part of the message when the report is written.
     */
    interface CallBack {
        StringBuilder getSuffix();
    }

    String getTag();

    String getVersion();

    /**
     * @return the callback for the suffix, or null when the message has none
     */
    CallBack getCallBack();
}
