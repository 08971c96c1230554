package com.tm.limits;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The TrafficLimit class represents a traffic limit inside the system.
 */
public class TrafficLimit extends Limit
{
    /**
     * The TrafficDirection defines the traffic direction monitored by a limit or a counter within a
     * limit.
     *
     */
    public enum TrafficDirection
    {
        /**
         * Traffic received from the network.
         */
        RX,
        /**
         * Traffic transmitted to the network.
         */
        TX,
        /**
         * Traffic sum of rx and tx.
         */
        SUMOF
    }

    /**
     * Specifies the type of connection this usage limit is applied for.
     */
    public enum TrafficConnection
    {
        /**
         * For mobile network traffic.
         */
        MOBILE,
        /**
         * For WiFi traffic.
         */
        WIFI
    }

    /**
     * traffic direction
     */
    private TrafficDirection direction = TrafficDirection.SUMOF;

    /**
     * connection type the limit applies to
     */
    private TrafficConnection connection = TrafficConnection.MOBILE;

    /**
     * the limit to trigger on
     */
    private long limitBytes = -1L;

    /**
     * the json key used to store the traffic direction
     */
    private final String dirKey = "dir";

    /**
     * the json key used to store the traffic connection
     */
    private final String conKey = "con";

    /**
     * the json key used to store the traffic limit
     */
    private final String limKey = "lim";

    /**
     * Constructor.
     *
     */
    public TrafficLimit()
    {
        super();
        // Set after super() so that toJson can write the type ordinal.
        type = LimitType.DATA;
    }

    /**
     * @return the limit of in bytes.
     */
    public long getLimit()
    {
        // The default -1 means no limit, since only positive values trigger.
        return limitBytes;
    }

    /**
     * @return the direction, RX, TX or SUMOF
     */
    public TrafficDirection getDirection()
    {
        return direction;
    }

    /**
     * @return the connection, MOBILE or WIFI
     */
    public TrafficConnection getConnection()
    {
        return connection;
    }

    /**
     * @see com.tm.limits.Limit#toJson()
     */
    void toJson()
    {
        // super.toJson creates a new json object, so the traffic keys must be added after it.
        // Their names must not repeat keys of Limit.
        super.toJson();

        try
        {
            json.put(dirKey, direction.ordinal());
            json.put(conKey, connection.ordinal());
            json.put(limKey, limitBytes);
        }
        catch (JSONException e)
        {
            CoreMediator.countException(e);
        }
    }

    /**
     * @see com.tm.limits.Limit#fromJson(org.json.JSONObject)
     */
    void fromJson(JSONObject json)
    {
        super.fromJson(json);

        if (json != null)
        {
            // Missing keys give RX and MOBILE (ordinal 0), not the field default SUMOF. A missing
            // limit gives -1, so the limit stays inactive.
            direction = TrafficDirection.values()[json.optInt(dirKey, 0)];
            connection = TrafficConnection.values()[json.optInt(conKey, 0)];
            limitBytes = json.optLong(limKey, -1);
        }
    }
}
