package com.pelreren.jss.utils;

import org.joda.time.DateTime;

/**
 * Provides the current time.
 */
public class TimeProvider
{
	/**
	 * @return the current time
	 */
	public DateTime now()
	{
		return DateTime.now();
	}
}
