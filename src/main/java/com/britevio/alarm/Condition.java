/*
 * Groups an ordered list of ThresholdRule objects under one id and description, and picks the rule
 * that applies to a measured value. fromProperties builds a condition from its own properties, a
 * mode name and one Properties object per rule. selectThreshold then keeps the rules whose object
 * pattern accepts the object name and scans them in list order under the mode. The bare
 * constructor leaves the thresholds list null, and createDefault or fromProperties fill it before
 * the lookup and append methods are used.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;
import com.britevio.log.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import unnamed.StringDecoder;

public class Condition 
{
	public static final String descriptionKey = "DESCRIPTION";
	public String description = null;
	
	public static final String conditionIdKey = "CONDITION_ID";
	public UUID conditionId = null;
	
	public ArrayList thresholds;

	public static final String ascendingName = PolicySpec.maxThresholdKey;
	public static final String descendingName = PolicySpec.minThresholdKey;

	public static String ascendingRangeName = PolicySpec.maxOnlyChangesKey;
	public static String descendingRangeName = PolicySpec.minOnlyChangesKey;
	
	public static final String yesValue = "YES";
	
	/**
	 * Mode codes stored in mode. Mode 0 is kept when no mode name matched, and selectThreshold
	 * then returns the first filtered rule without comparing values.
	 */
	public static int ascendingMode  = 1;
	public static int descendingMode = 2;
	public static int ascendingRangeMode = 3;
	public static int descendingRangeMode = 4;
		
	public static int ascendingDefault = ascendingMode;
	public static int descendingDefault = descendingMode;
	public int mode= 0;
	
	/**
	 * When true, a value that has dropped below a rule's threshold but not yet past its reset
	 * still selects that rule, so an alarm level is kept until the reset is crossed.
	 */
	public boolean chained = true;// chained ThresholdRules
	
	public Condition() 
	{
		thresholds = null;
		mode = 0;
		chained = true;
	}

	public static Condition createDefault() 
	{
		Condition ret = new Condition();
		ret.conditionId = UUID.randomUUID();
		ret.description = "";	
		ret.mode = Condition.ascendingMode;
		ret.thresholds = new ArrayList();
		ret.thresholds.add(ThresholdRule.createDefault(0));
		return ret;
	}
	
	/**
	 * Keeps the rules whose matcher accepts the name. Each successful match also copies that
	 * matcher's captured groups into groups, so the map collects entries from every matching rule.
	 */
	public ArrayList filterThresholds(String object, Map groups) 
	{
		ArrayList ret = new ArrayList ();
		
		for (int i = 0; i < thresholds.size(); i++)
		{
			ThresholdRule tr = (ThresholdRule)thresholds.get(i);
			if (tr.object == "<*>" || tr.matches(object, groups))
			{
				ret.add(tr);
			}
		}
		return ret;
		
	}	

	public ThresholdRule findThreshold(String ruleId) 
	{
		ThresholdRule ret = null;
		Iterator iter = thresholds.iterator();
		while (iter.hasNext())
		{
			ThresholdRule r = (ThresholdRule)iter.next();
			if (r.conditionId.equals(ruleId))
			{
				ret = r;
				break;
			}
		}
		return ret;
	}
	
	public int indexOfThreshold(String ruleId) 
	{
		int ret = -1;
		if (thresholds != null)
		{
			for (int i = 0; i < thresholds.size(); i++)
			{
				if (((ThresholdRule)thresholds.get(i)).conditionId.equals(ruleId))
				{
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * The current count serves as the zero-based index, so with two rules present the new rule's
	 * description ends in 3.
	 */
	public void appendThreshold() 
	{
		int thrCnt = this.thresholds.size();
		ThresholdRule tr = ThresholdRule.createDefault(thrCnt);
		thresholds.add(tr);
	}
	
	public void addThreshold(ThresholdRule rule)
	{
		thresholds.add(rule);
	}
	
	public ArrayList getThresholds() 
	{
		return thresholds;
	}

	/**
	 * Ascending example with chained rules [threshold 90, reset 80] then [70, 60]: 85 is below 90
	 * but above reset 80, so the first rule holds. 75 passes that reset and meets 70, giving the
	 * second rule. 65 stays with the second by its reset 60. 50 passes both resets, and the result
	 * is null. The descending modes reverse every comparison.
	 */
	public ThresholdRule selectThreshold(double value, String object, Map groups) 
	{
		ArrayList thresholdList = thresholds;
		if (object != null && object.length() > 0)
			thresholdList = this.filterThresholds(object, groups);
		else
			thresholdList = this.filterThresholds("<*>", groups);
			
		int cnt = thresholdList.size();
		ThresholdRule ret = null;
		ThresholdRule nextFilled = null;
		ThresholdRule tr;
		for (int i = 0; i < cnt; i++) 
		{
			tr = (ThresholdRule)thresholdList.get(i);
			if (this.mode == ascendingMode || this.mode == ascendingRangeMode)
			{
				if (value >= tr.threshold) 
				{	
					ret = tr;
					break;
				}
				else if (chained)
				{
					// A NaN reset makes this test true and selects the rule; fromProperties fills
					// a missing reset from the threshold when chained.
					if (!(value <= tr.reset))
					{
						ret = tr;
						break;
					}
					// At the last rule nextFilled is cleared, so a value that passes every reset
					// yields null.
					if (i < (cnt - 1))
					{
						nextFilled = (ThresholdRule)thresholdList.get(i+1);
					}
					else nextFilled = null;
				}
			}
			else if (this.mode == descendingMode || this.mode == descendingRangeMode)
			{
				if (value <= tr.threshold) 
				{	
					ret = tr;
					break;
				}
				else if (chained)
				{
					if (!(value >= tr.reset))
					{
						ret = tr;
						break;
					}
					if (i < (cnt - 1))
					{
						nextFilled = (ThresholdRule)thresholdList.get(i+1);
					}
					else nextFilled = null;
				}
			}
			else 
			{
				// checks made on object only.
				return tr;
			}
		}
		
		if (ret == null)
		{
			ret = nextFilled;
		}
		return ret;
	}

	
	/**
	 * Writes only the id and description, never mode, chained flag or rules. A null description is
	 * also replaced with an empty one on this object.
	 */
	public Properties toProperties() 
	{
		Properties ret = new Properties();
		if (description == null)
		{
			description = "";
		}
		ret.setProperty(Condition.descriptionKey, description);
		ret.setProperty(Condition.conditionIdKey, this.conditionId.toString());
		return ret;
	}
	
	/**
	 * A missing or malformed id ends in FatalException. The mode name is compared
	 * case-insensitively with the policy keys, and an unknown name is logged and leaves mode 0. A
	 * rule whose parsing throws a RuntimeException is logged and left out, so the result can hold
	 * fewer rules than the input.
	 */
	static public Condition fromProperties(Properties properties, String modeName, 
			boolean chained, ArrayList thresholds) throws FatalException 
	{	
		Condition ret = new Condition();
		
		try 
		{
			ret.conditionId = UUID.fromString(properties.getProperty(Condition.conditionIdKey));
		} 
		catch (RuntimeException e) 
		{
			throw new FatalException(StringDecoder.decode(""));
		}
		
		ret.description = properties.getProperty(Condition.descriptionKey);
		if (ret.description == null)
			ret.description = "";
			
		if ( modeName.equalsIgnoreCase(Condition.ascendingName) )
		{
			ret.mode = Condition.ascendingMode;
		}
		else if ( modeName.equalsIgnoreCase(Condition.descendingName) )
		{
			ret.mode = Condition.descendingMode;
		}	
		else if ( modeName.equalsIgnoreCase(Condition.ascendingRangeName) )
		{
			ret.mode = Condition.ascendingRangeMode;
		}	
		else if ( modeName.equalsIgnoreCase(Condition.descendingRangeName) )
		{
			ret.mode = Condition.descendingRangeMode;
		}	
		else
		{
			FileLogger.log(1, StringDecoder.decode("") + Condition.ascendingName);
		}
		
		// Set before the rules are parsed because each rule uses it to decide whether a missing
		// reset copies its threshold.
		ret.chained = chained;
		
		ret.thresholds = new ArrayList();
		for (int i = 0; i < thresholds.size(); i++)
		{
			Properties props = (Properties)thresholds.get(i);
			ThresholdRule tr = null;
			try 
			{
				tr = ThresholdRule.fromProperties(props, ret.chained);
				ret.thresholds.add(tr);
			}
			catch (RuntimeException e) 
			{
				FileLogger.log(1, StringDecoder.decode("") + e.getMessage());
				FileLogger.log(2, "", e);
			}	     	   
		}

		return ret;
	}

}
