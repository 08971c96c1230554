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
    private DurationRounding durationRounding = new DurationRounding();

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
    private final String minDurationKey = "tf";

    /**
     * the json key used to store then increment duration used for call rounding
     */
    private final String incrementKey = "tn";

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
     * @return the durationRounding
     */
    public DurationRounding getDurationRounding()
    {
        // Returns the live rounding object. For the first call limit, it also drives the stats
        // request for all call limits.
        return durationRounding;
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

            // The rounding values are written only when durationRounding exists, so stored data
            // may lack tf and tn.
            if (durationRounding != null)
            {
                json.put(minDurationKey, durationRounding.getMinDuration());
                json.put(incrementKey, durationRounding.getIncrement());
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

            if (durationRounding != null)
            {
                // Missing rounding values become 0 and overwrite whatever the rounding object
                // held.
                durationRounding.setMinDuration(json.optInt(minDurationKey, 0));
                durationRounding.setIncrement(json.optInt(incrementKey, 0));
            }
        }
    }
}
