package com.tm.limits;

import com.tm.monitoring.CoreMediator;
import com.tm.prefs.PrefStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each kind of limit is kept as a JSON array string in its own PrefStore entry.
 */
class LimitStorage
{
    /**
     * loads the persistent traffic limits
     *
     * @return a list of valid traffic limits
     */
    List<TrafficLimit> loadTrafficLimits()
    {
    	List<TrafficLimit> result = new ArrayList<TrafficLimit>();

        // Never null. Missing or unparsable data gives an empty array, so the result is an empty
        // list.
        JSONArray jArr = parseJsonArray(PrefStore.getLimitsData());

        // A JSONException at element i keeps the limits read before it and drops the rest.
        try
        {
            result = new ArrayList<TrafficLimit>();

            for (int i = 0; i < jArr.length(); i++)
            {
                TrafficLimit limit = new TrafficLimit();
                // Missing keys take the defaults of fromJson, not the field defaults.
                limit.fromJson(jArr.getJSONObject(i));
                result.add(limit);
            }
        }
        catch (JSONException e)
        {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * loads persistent sms limits
     *
     * @return a list of valid sms limits
     */
    List<SmsLimit> loadSmsLimits()
    {
    	List<SmsLimit> result = new ArrayList<SmsLimit>();

        JSONArray jArr = parseJsonArray(PrefStore.getLimitsSms());

        try
        {
            result = new ArrayList<SmsLimit>();

            for (int i = 0; i < jArr.length(); i++)
            {
                SmsLimit limit = new SmsLimit();
                limit.fromJson(jArr.getJSONObject(i));
                result.add(limit);
            }
        }
        catch (JSONException e)
        {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * loads persistent call limits
     *
     * @return a list of valid call limits
     */
    List<CallLimit> loadCallLimits()
    {
    	List<CallLimit> result = new ArrayList<CallLimit>();

        JSONArray jArr = parseJsonArray(PrefStore.getLimitsVoice());

        try
        {
            result = new ArrayList<CallLimit>();

            for (int i = 0; i < jArr.length(); i++)
            {
                CallLimit limit = new CallLimit();
                limit.fromJson(jArr.getJSONObject(i));
                result.add(limit);
            }
        }
        catch (JSONException e)
        {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * persist the given traffic limits
     *
     * @param datalimits
     */
    void saveTrafficLimits(List<TrafficLimit> datalimits)
    {
        // A null or empty list writes nothing, so the previously stored value stays in place.
        if (datalimits != null && !datalimits.isEmpty())
        {
            JSONArray array = new JSONArray();

            for (TrafficLimit limit : datalimits)
            {
                // toJson must run first. It rebuilds the json field that is added next.
                limit.toJson();
                array.put(limit.json);
            }
            PrefStore.setLimitsData(array.toString());
        }
    }

    /**
     * persists the given call limits
     *
     * @param calllimits
     */
    void saveCallLimits(List<CallLimit> calllimits)
    {
        if (calllimits != null && !calllimits.isEmpty())
        {
            JSONArray array = new JSONArray();

            for (CallLimit limit : calllimits)
            {
                limit.toJson();
                array.put(limit.json);
            }
            PrefStore.setLimitsVoice(array.toString());
        }
    }

    /**
     * persists the given sms limits
     *
     * @param smslimits
     */
    public void saveSmsLimits(List<SmsLimit> smslimits)
    {
        if (smslimits != null && !smslimits.isEmpty())
        {
            JSONArray array = new JSONArray();

            for (SmsLimit limit : smslimits)
            {
                limit.toJson();
                array.put(limit.json);
            }
            PrefStore.setLimitsSms(array.toString());
        }
    }

    /**
     * Parses the JSON string and returns the contained array.
     *
     * @param data
     * @return the parsed array, or an empty array if the data is empty or invalid
     */
    private JSONArray parseJsonArray(String data)
    {
        JSONArray array = new JSONArray();

        // Null or empty data returns an empty array without logging. Only malformed text is
        // logged.
        if (data != null && data.length() > 0)
        {
            try
            {
                array = new JSONArray(data);

            }
            catch (JSONException e)
            {
                CoreMediator.countException(e);
            }
        }

        return array;
    }
}
