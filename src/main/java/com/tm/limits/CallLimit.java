package com.tm.limits;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.calls.DurationRounding;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The CallLimit class represents a limit of calls inside the system.
 */
public class CallLimit extends Limit
{
    /**
     * The CallDirection defines the call direction monitored by a limit or a counter within a limit.
     *
     */
    public enum CallDirection
    {
        /**
         * All mobile originating calls.
         */
        MO,
        /**
         * All mobile terminating calls.
         */
        MT,
        /**
         * Sum of MO and MT calls.
         */
        SUMOF
    }

    /**
     * call duration rounding configuration
     */
    private DurationRounding callInfo = new DurationRounding();

    /**
     * call types
     */
    private CallDirection direction = CallDirection.MO;

    /**
     * the limit to trigger on
     */
    private long limit = -1L;

    /**
     * the json key used to store the call direction
     */
    private final String dirKey = "dir";

    /**
     * the json key used to store the minimum duration used for call rounding
     */
    private final String tfKey = "tf";

    /**
     * the json key used to store then increment duration used for call rounding
     */
    private final String tnKey = "tn";

    /**
     * the json key used to store then limit
     */
    private final String limitKey = "limit";

    /**
     * Constructor.
     *
     */
    public CallLimit()
    {
        super();
        // Set after super() so that toJson can write the type ordinal.
        type = LimitType.VOICE;
    }

    /**
     * @return the callInfo
     */
    public DurationRounding getCallInfo()
    {
        // Returns the live rounding object. For the first call limit, it also drives the stats
        // request for all call limits.
        return callInfo;
    }

    /**
     * @return the limit
     */
    public long getLimit()
    {
        // In minutes, since the monitor compares it with call seconds divided by 60. The default
        // -1 never triggers.
        return limit;
    }

    /**
     * @return the direction
     */
    public CallDirection getDirection()
    {
        return direction;
    }

    /**
     * @see com.tm.limits.Limit#toJson()
     */
    void toJson()
    {
        // Must come first, because super.toJson replaces the json field that the call keys are
        // added to.
        super.toJson();

        try
        {
            json.put(dirKey, direction.ordinal());
            json.put(limitKey, limit);

            // The rounding values are written only when callInfo exists, so stored data may lack
            // tf and tn.
            if (callInfo != null)
            {
                json.put(tfKey, callInfo.getMinDuration());
                json.put(tnKey, callInfo.getIncrement());
            }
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
            // Missing keys give MO and a limit of 0, which never triggers.
            direction = CallDirection.values()[json.optInt(dirKey, 0)];
            limit = json.optLong(limitKey, 0);

            if (callInfo != null)
            {
                // Missing rounding values become 0 and overwrite whatever the rounding object
                // held.
                callInfo.setMinDuration(json.optInt(tfKey, 0));
                callInfo.setIncrement(json.optInt(tnKey, 0));
            }
        }
    }
}
