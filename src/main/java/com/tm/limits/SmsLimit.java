package com.tm.limits;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The SmsLimit class represents a limit of sms messages inside the system.
 */
public class SmsLimit extends Limit
{
    /**
     * The SMSDirection defines the sms direction monitored by a limit or a counter within a limit.
     *
     */
    public enum SmsDirection
    {
        /**
         * SMSs which were sent.
         */
        SENT,
        /**
         * SMSs received.
         */
        RECEIVED,
        /**
         * All smss received and sent.
         */
        SUMOF
    }

    /**
     * sms direction type
     */
    private SmsDirection direction = SmsDirection.SENT;

    /**
     * The the limit for this sms type.
     */
    private long limit = -1L;

    /**
     * the json key used to store the direction
     */
    private final String dirKey = "dir";

    /**
     * the json key used to store the limit
     */
    private final String limitKey = "limit";

    /**
     * Constructor.
     *
     */
    public SmsLimit()
    {
        super();
        // Set after super() so that toJson can write the type ordinal.
        type = LimitType.SMS;
    }

    /**
     * @return the number of SMS
     */
    public long getLimit()
    {
        return limit;
    }

    /**
     * @return the direction of the sms
     */
    public SmsDirection getDirection()
    {
        return direction;
    }

    /**
     * @see com.tm.limits.Limit#toJson()
     */
    void toJson()
    {
        // Must come first, because super.toJson replaces the json field that the sms keys are
        // added to.
        super.toJson();

        try
        {
            json.put(dirKey, direction.ordinal());
            json.put(limitKey, limit);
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
            // Missing keys give SENT and a limit of 0. A limit of 0 never triggers, just like the
            // field default -1.
            direction = SmsDirection.values()[json.optInt(dirKey, 0)];
            limit = json.optLong(limitKey, 0);
        }
    }
}
