package com.lanberio.util;

/**
 * Periods a traffic summary can cover.
 */
public final class Periods
{
	public enum Period
	{
		/** the month from the billing day on */
		Month,
		/** today */
		Day
	}
}
