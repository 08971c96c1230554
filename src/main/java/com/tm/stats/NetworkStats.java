package com.tm.stats;

import android.net.TrafficStats;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

abstract public class NetworkStats {

    static private String readFileText(File f) {

        StringBuilder fileContents = new StringBuilder();


        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));

            String text = null;
            boolean first = true;

            while ((text = reader.readLine()) != null) {
                if(!first)
                    fileContents.append(System.getProperty("line.separator"));
                else
                    first = false;

                fileContents.append(text);
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
            Logger.logException("RO.Device", ex);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    CoreMediator.countException(ex);
                    Logger.logException("RO.Device", ex);
                }
            }
        }

        return fileContents.toString();
    }


    /**
     * Get the value of rx_bytes for given device.
     */
    public static long getRxBytes(String deviceType) {
        return readRxBytes(deviceType);
    }



    /**
     * Get the value of tx_bytes for the given device.
     */
    public static long getTxBytes(String deviceType) {
        return readTxBytes(deviceType);
    }



    /**
     * Read the rx_bytes counter for a device.
     *
     * @return value of the counter for deviceType, 0 if unavailable
     */
    protected static long readRxBytes(String deviceType) {
        long result = 0;


        try {
            File rxBytesFile = new File("/sys/class/net/" + deviceType + "/statistics/rx_bytes");

            if(rxBytesFile.exists()) {
                String text = readFileText(rxBytesFile);

                result = Long.parseLong(text);
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return result;
    }



    /**
     * Read the tx_bytes counter for a device.
     *
     * @return value of counter for deviceType, 0 if unavailable
     */
    protected static long readTxBytes(String deviceType) {
        long result = 0;

        try {
            File txBytesFile = new File("/sys/class/net/" + deviceType + "/statistics/tx_bytes");

            if(txBytesFile.exists()) {
                String text = readFileText(txBytesFile);

                result = Long.parseLong(text);
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return result;
    }




    /**
     * Dump the current values for network usage from TrafficStats and /proc/net/dev.
     */
    public static void appendTrafficDump(StringBuilder sb) {
        sb.append("tcproc{");

        BufferedReader bufReader = null;

        String line = null;

        int n = 0;

        try {

            sb

                    .append("")
                    .append(TrafficStats.getTotalRxBytes()).append("#")
                    .append(TrafficStats.getTotalTxBytes()).append("}")

                    .append("")
                    .append(TrafficStats.getMobileRxBytes()).append("#")
                    .append(TrafficStats.getMobileTxBytes()).append("}");


            bufReader = new BufferedReader(new FileReader("/proc/net/dev"));

            while( (line = bufReader.readLine()) != null ) {


                if(n < 2)  {
                    sb.append("").append(n).append("{").append(line).append("}");
                }
                else {


                    int sep = line.indexOf(":");

                    if(sep > 0) {

                        String devName = line.substring(0, sep).trim();


                        sb.append("").append(n).append("{").append(line.substring(sep+1).trim().replaceAll("", "#"))

                                .append("#").append(devName)

                                .append("}");
                    }
                    else
                        sb.append("").append(n).append("{").append(line).append("}");
                }

                ++n;

            }
        }
        catch(Exception e) {
            CoreMediator.countException(e);

            if(line!=null)
                sb.append("").append(line).append("}");
            sb.append("").append(e.toString()).append("}");
        }
        finally {

            if(bufReader != null) {
                try {
                    bufReader.close();
                }
                catch (Exception e2) {
                    CoreMediator.countException(e2);
                }
            }
        }

        sb.append("}");
    }



    /**
     * Sum the rx/tx byte counters of the WiFi and mobile interfaces listed in /proc/net/dev.
     */
    public static void collectTrafficCounters(TrafficCounters counters) {
        BufferedReader bufReader = null;
        String line = null;
        int n = 0;


        try {

            counters.reset();

            bufReader = new BufferedReader(new FileReader("/proc/net/dev"));

            while( (line = bufReader.readLine()) != null ) {


                if(n >= 2) {

                    int sep = line.indexOf(":");

                    if(sep > 0) {

                        // 10 = WiFi, 20 = mobile
                        int networkType = -1;

                        String devName = line.substring(0, sep).trim();


                        if(devName.startsWith("rmnet"))
                            networkType = 20;
                        else if(devName.contentEquals(""))
                            networkType = 10;
                        else if(devName.endsWith("wlan0"))
                            networkType = 10;
                        else if(devName.contentEquals(""))
                            networkType = 20;


                        if(networkType >= 0) {

                            String[] values = line.substring(sep+1).trim().split("", 10);

                            if(values.length >= 10) {

                                long rxBytes = Long.parseLong(values[0]);
                                long txBytes = Long.parseLong(values[8]);

                                switch (networkType) {
                                    case 10:
                                        counters.addWifi(rxBytes, txBytes);
                                        break;

                                    case 20:
                                        counters.addMobile(rxBytes, txBytes);
                                        break;

                                    default:
                                        break;
                                }

                            }
                        }
                    }
                }

                ++n;
            }
        }
        catch(Exception e) {
            CoreMediator.countException(e);

        }
        finally {

            if(bufReader != null) {
                try {
                    bufReader.close();
                }
                catch (Exception e2) {
                    CoreMediator.countException(e2);
                }
            }
        }

    }
}
