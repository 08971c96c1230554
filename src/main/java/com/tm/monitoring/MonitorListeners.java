package com.tm.monitoring;

import com.lanberio.util.NetworkRequests;
import com.lanberio.util.ServerRequestConfig;

/**
 * Tells the backend about an installed or upgraded version. The message goes out as mode 6, and
 * FetchTask stores the new version code once it has been sent.
 */
public class MonitorListeners {

    public void notifyUpdate(int newVersionCode) {
        sendVersionMessage(0, newVersionCode);
    }

    public void notifyUpdateRange(int oldVersionCode, int newVersionCode) {
        sendVersionMessage(oldVersionCode, newVersionCode);
    }

    /**
     * The tag is "vc{old#new}", followed by the monitor status while a monitor is attached.
     */
    private void sendVersionMessage(int oldVersionCode, int newVersionCode) {
        try {
            StringBuilder sb = new StringBuilder(50000);

            sb.append("vc{").append(oldVersionCode).append("#").append(newVersionCode).append("}");

            Monitor monitor = CoreMediator.getMonitor();
            if (monitor != null) {
                monitor.appendStatus(sb);
            }

            ServerRequestConfig requestConfig = new ServerRequestConfig();
            requestConfig.code = 102;
            requestConfig.mode = 6;
            requestConfig.message = sb.toString();
            NetworkRequests.startTask(requestConfig);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }
}
