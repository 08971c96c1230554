/*
 * Downloads the speed test configuration from the configured config URL and path and decodes it to
 * JSON through the CoreMediator instance. A server list that passes validation is handed to that
 * instance. The handler gets 1001 before and after the download and again after the server step.
 * It gets 2000 carrying the config text when the config has a "speedtest_data_notif" entry, and
 * 1000 after 500 ms at the end. Failures while decoding and applying the config are counted with
 * CoreMediator.countException and still reach that last message.
 */
package com.tm.speedtest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.ByteCipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfigTask extends SpeedTestTask
{
    CoreMediator monitor;
    private final Handler handler;
    
    public ServerConfigTask(final Handler handler) {
        super();
        this.handler = handler;
        this.monitor = CoreMediator.getInstance();
    }
    
    @Override
    public void run() {
        final CoreConfig coreConfig = CoreMediator.getConfig();
        String s = coreConfig.getCfgUrl() + "/mobile_clients/configs/" + coreConfig.getSpeedTestCfgPath();
        this.handler.sendEmptyMessage(1001);
        byte[] data = ByteCipher.download(s, 5000);
        this.handler.sendEmptyMessage(1001);
        if (data.length == 0) {
            final Exception ex = new Exception("Invalid speedtest server config length.");
            CoreMediator.countException(ex);
        }
        else {
            try {
                final JSONObject config = this.monitor.decodeJson(data);
                if (config.has("speedtest_server_url")) {
                    // An invalid server list leaves the current servers in place, but 1001 is
                    // still sent.
                    if (this.hasValidServers(config)) {
                        this.monitor.updateSpeedtestServers(config);
                    }
                    this.handler.sendEmptyMessage(1001);
                }
                else {
                    final Exception ex = new Exception("Can't update speedtest server config.");
                    CoreMediator.countException(ex);
                    this.handler.sendEmptyMessage(1001);
                }
                if (config.has("speedtest_data_notif")) {
                    final Bundle bundle = new Bundle();
                    // The whole decoded config goes into the bundle as a string, not only the
                    // notice entry.
                    bundle.putString("SPEEDTEST_DISCLAIMER_TEXT", config.toString());
                    final Message message = new Message();
                    message.what = 2000;
                    message.setData(bundle);
                    this.handler.sendMessage(message);
                }
            }
            catch (Exception ex) {
                CoreMediator.countException(ex);
            }
        }
        this.handler.sendEmptyMessageDelayed(1000, 500L);
    }
    
    // every server entry must have at least four ';'-separated fields
    private boolean hasValidServers(final JSONObject jsonObject) {
        boolean b = false;
        String[] servers;
        try {
            final JSONArray jsonArray = jsonObject.getJSONArray("speedtest_server_url");
            final int length = jsonArray.length();
            servers = new String[length];
            for (int i = 0; i < length; ++i) {
                servers[i] = jsonArray.getString(i);
            }
        }
        catch (Exception ex) {
            CoreMediator.countException(ex);
            return b;
        }
        if (servers != null && servers.length != 0) {
            try {
                int n = 0;
                while (n < servers.length) {
                    // The -1 limit keeps trailing empty fields, so "a;b;c;" has four fields and
                    // passes, while "a;b;c" has three and fails the whole list. An empty list
                    // never enters this loop and gives false.
                    final String[] split = servers[n].split(";", -1);
                    if (split == null || split.length == 0 || split.length < 4) {
                        return b;
                    }
                    ++n;
                }
                b = true;
            }
            catch (Exception ex) {
                CoreMediator.countException(ex);
            }
        }
        return b;
    }
    
    @Override
    public void cancel() {
    }
}
