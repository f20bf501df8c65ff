/*
 * Decides whether a timestamp falls inside a weekly active window given as a day list plus start
 * and end times, read through the default time zone's calendar. Days are ISO digits with Monday as
 * 1 and Sunday as 7. Times are compared as hhmm integers.
 */
package com.britevio.alarm;

import java.util.Calendar;

import unnamed.StringDecoder;

public class Schedule
{
	public String startText = null;
	public String endText = null;
	int endTime = 0;
	int startTime = 0;
	public String days="1234567";
	
	/**
	 * Exactly three parts are required, otherwise a RuntimeException is raised. Each time must be
	 * plain digits once its separator is removed.
	 */
	public Schedule(String activeString) 
	{
		String[] args = activeString.split(StringDecoder.decode("")); 
		if (args.length == 3) 
		{
			days = args[0];
			startText = args[1];
			endText = args[2];
			startTime = Integer.parseInt(args[1].replace(StringDecoder.decode(""), ""));
			endTime = Integer.parseInt (args[2].replace(StringDecoder.decode(""), ""));
		}
		else 
		{
			throw new RuntimeException(StringDecoder.decode(""));
		}
	}

	
	public boolean isActiveAt(long time)
	{
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(time);	
		
		// is this day in our set?
		int isoDay = toIsoDay (gc.get(Calendar.DAY_OF_WEEK));
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		int min = gc.get(Calendar.MINUTE);
		// For example, 10:05 gives 1005.
		int hhmm = hour * 100 + min;
		// the part of a range past midnight belongs to the day the range started on
		if (endTime < startTime && hhmm < endTime)
			isoDay = isoDay == 1 ? 7 : isoDay - 1;
		// Window 2200 to 0600, Tuesday at 03:00: 300 is before the end, so the day becomes Monday
		// (1), and Monday must be listed. From Monday the shift wraps to Sunday (7).
		if (days.contains (isoDay + ""))
		{ 
			if (endTime < startTime)
			{
				// range wraps past midnight, e.g. 22:00-06:00
				if ((hhmm >= startTime && hhmm <= 2400)
					|| (hhmm < endTime))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (hhmm >= startTime && hhmm  < endTime)  // within a day
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}			
	}

	
	/**
	 * Any value other than Monday through Saturday maps to 7.
	 */
	public static int toIsoDay(int day)
	{
		switch (day)
		{
		case Calendar.MONDAY :
			return 1;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 3;
		case Calendar.THURSDAY:
			return 4;
		case Calendar.FRIDAY:
			return 5;
		case Calendar.SATURDAY:
			return 6;
		default: 
			return 7;  // Sunday		
		}
	}
	
	public static int toCalendarDay(int isoDay)
	{
		switch (isoDay)
		{
		case 1:
			return Calendar.MONDAY;
		case 2:
			return Calendar.TUESDAY;
		case 3:
			return Calendar.WEDNESDAY;
		case 4:
			return Calendar.THURSDAY;
		case 5:
			return Calendar.FRIDAY;
		case 6:
			return Calendar.SATURDAY;
		default: 
			return Calendar.SUNDAY; 	
		}
	}

}
