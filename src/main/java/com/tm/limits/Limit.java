package com.tm.limits;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.DateUtil;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The Limit class represents a limit inside the system.
 * These are the parent classes for sms, call and traffic limits.
 */
public class Limit implements Cloneable
{
    /**
     * The scope defines which connection types a limit is checked against.
     *
     */
    public enum Scope
    {
        /**
         * This scope class the limit is applied regardless of the connection type.
         */
        TOTAL,
        /**
         * This scope class the limit is applied on non-roaming connections only.
         */
        NON_ROAMING,
        /**
         * This scope class the limit is applied on roaming connections only.
         */
        ROAMING,
        /**
         * This scope class the limit is applied at home only.
         */
        HOME,
        /**
         * This scope class the limit is applied at work only.
         */
        WORK
    }

    /**
     * The period defines the limits valid period.
     *
     */
    public enum Period
    {
        /**
         * For a given number of days.
         */
        NUMBER_OF_DAYS,
        /**
         * For a whole month.
         */
        MONTH,
        /**
         * For an entire seven day week.
         */
        WEEK,
        /**
         * The limit is disabled.
         */
        DISABLED
    }

    /**
     * The type of usage a limit applies to.
     *
     */
    public enum LimitType
    {
        /*
         * Limit will be applied for data traffic.
         */
        DATA,
        /*
         * Limit will be applied for voice traffic.
         */
        VOICE,
        /*
         * Limit will be applied for sms traffic.
         */
        SMS
    }

    /**
     * Number of days of the period when using NUMBER_OF_DAYS.
     */
    private int numDays;

    /**
     * From when this limit was active.
     */
    private long startTime;

    /**
     * unique identifier of the limit
     */
    private long id = 0L;

    /**
     * Scale in percent where the warning flag will be set.
     */
    private int warnPercent = -1;

    /**
     * True when the warning level has been reached.
     */
    boolean warnReached = false;

    /**
     * True when the limit has been reached.
     */
    boolean limitReached = false;

    /**
     * defines which connections the limit applies to
     */
    private Scope scope = Scope.NON_ROAMING;

    /**
     * defines how the limit is bound to days, months, ...
     */
    private Period period = Period.MONTH;

    /**
     * this objects as a json blob
     */
    JSONObject json;

    /**
     * the type of the limit
     */
    LimitType type;

    /**
     * the json key used to store the type
     */
    private final String typeKey = "type";

    /**
     * the json key used to store the scope
     */
    private final String scopeKey = "loc";

    /**
     * the json key used to store the period
     */
    private final String periodKey = "bs";

    /**
     * the json key used to store the start timestamp
     */
    private final String startTsKey = "startts";

    /**
     * the json key used to store the number of days
     */
    private final String numDayKey = "numday";

    /**
     * the json key used to store the unique id
     */
    private final String idKey = "id";

    /**
     * the json key used to store the warning at percent
     */
    private final String warnPercKey = "warnperc";

    /**
     * the json key used to store the warning reached
     */
    private final String warnReachedKey = "warnreached";

    /**
     * the json key used to store if the limit has been reached
     */
    private final String limitReachedKey = "limitreached";

    /**
     * Constructor.
     */
    public Limit()
    {
        // A random id for new limits. fromJson replaces it with the stored one, or 0 if none is
        // stored.
        id = (new Random()).nextLong();
    }

    /**
     * @return the start time of this Limit
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Sets the start time of this Limit.
     *
     * @param startTime
     */
    public void setStartTime(long startTime)
    {
        // The start is always truncated to the start of its day, so periods cover whole days.
        this.startTime = DateUtil.startOfDay(startTime);
    }

    /**
     * Returns the end time.
     *
     * @return the end time of this Limit
     */
    public long getEndTime()
    {
        long result;

        // Uses the default time zone of Calendar. A start of 15 January ends at the end of 14
        // February. For a start on the 31st, Calendar clamps the added month to its last day
        // before one day is taken off.
        if (period == Period.MONTH)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_YEAR, -1);
            result = DateUtil.endOfDay(cal.getTimeInMillis());
        }
        else
        {
            if (period == Period.WEEK)
            {
                // Start day plus 6 days, to its end: 7 whole days.
                result = DateUtil.endOfDay(startTime + (7 - 1) * DateUtil.MILLIS_PER_DAY);
            }
            else
            {
                // Also used for DISABLED. numDays 1 ends at the end of the start day, and numDays
                // 10 at the end of the tenth day.
                result = DateUtil.endOfDay(startTime + (numDays - 1) * DateUtil.MILLIS_PER_DAY);
            }
        }

        return result;
    }

    /**
     * @return the id (must be unique) of this Limit
     */
    public long getId()
    {
        return id;
    }

    /**
     * @return the scope of this Limit
     */
    public Scope getScope()
    {
        return scope;
    }

    /**
     * @return the percentage of the limit at which a warning is raised
     */
    public int getWarnPercent()
    {
        return warnPercent;
    }

    /**
     * @return the period of this Limit
     */
    public Period getPeriod()
    {
        return period;
    }

    /**
     * converts this object to a json object and stores it in field json.
     */
    void toJson()
    {
        json = new JSONObject();

        try
        {
            // Enums are stored by ordinal. Reordering or inserting constants changes the meaning
            // of stored limits. type must already be set by a subclass.
            json.put(typeKey, type.ordinal());
            json.put(scopeKey, scope.ordinal());
            json.put(periodKey, period.ordinal());
            json.put(startTsKey, startTime);
            json.put(numDayKey, numDays);
            json.put(idKey, id);
            json.put(warnPercKey, warnPercent);
            // Flags are stored as 1 or 0. fromJson treats only exactly 1 as true.
            json.put(warnReachedKey, warnReached ? 1 : 0);
            json.put(limitReachedKey, limitReached ? 1 : 0);
        }
        catch (JSONException e)
        {
            CoreMediator.countException(e);
        }
    }

    /**
     * reads the contents of this object from a json object
     *
     * @param json
     */
    void fromJson(JSONObject json)
    {
        if (json != null)
        {
            // Missing keys fall to ordinal 0: DATA, TOTAL and NUMBER_OF_DAYS. These are not the
            // field defaults NON_ROAMING and MONTH.
            type = LimitType.values()[json.optInt(typeKey, 0)];
            scope = Scope.values()[json.optInt(scopeKey, 0)];
            period = Period.values()[json.optInt(periodKey, 0)];
            startTime = json.optLong(startTsKey, 0);
            numDays = json.optInt(numDayKey);
            id = json.optLong(idKey, 0);
            // A missing value gives 0, which disables warnings just as the field default -1 does.
            warnPercent = json.optInt(warnPercKey);
            warnReached = json.optInt(warnReachedKey, 0) == 1;
            limitReached = json.optInt(limitReachedKey, 0) == 1;
        }
    }

    /**
     * @see Object#clone()
     *
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy. The clone shares the json object and, for call limits, the rounding
        // object.
        return super.clone();
    }
}
