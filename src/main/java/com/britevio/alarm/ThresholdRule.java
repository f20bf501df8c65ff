/*
 * One alarm level inside a Condition: threshold and reset values, severity, message text, actions,
 * field overrides, an object pattern compiled into a matcher, and 15 extra fields. fromProperties
 * reads a rule from a Properties map under the key constants, filling defaults and logging bad
 * values. toProperties writes it back with the same keys. createDefault builds a blank numbered
 * rule, and clone copies a rule through a toProperties and fromProperties round trip with fresh
 * ids.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;
import com.britevio.errors.FeedException;
import com.britevio.log.FileLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import unnamed.StringDecoder;

public class ThresholdRule implements Cloneable
{
	/**
	 * Both are read as integers by fromProperties and keep 0 when the property is missing or not
	 * numeric.
	 */
	public int typeA;
	public int  typeK;
	/**
	 * Stays true unless the DEDUPL property equals one fixed value, compared case-insensitively.
	 */
	public boolean dedup;
	
	public static final String typeAKey = "TYPE_A";
	public static final String typeKKey = "TYPE_K";
	public static final String dedupKey = "DEDUPL";	
	public static final String insertClosedKey = "INSERT_CLOSED";
	public static final String sendKey = "SEND";
	
	public static final String cDescriptionKey = "C_DESCRIPTION";

	public static final String conditionIdKey = "CONDITION_ID";
	
	public static final String autoActionTimeoutKey = "AUTOACTION_TIMEOUT";

	public static final String autoActionNodeKey = "AUTOACTION_NODE";
	public static final String autoActionKey = "AUTOACTION";
	public static final String opActionKey = "OPACTION";
	
	public static final String resendKey = "RESEND";
	public static final String actionTypeKey = "ACTIONTYPE";
	
	public static final String setNodeKey = "SET_NODE";
	public static final String setObjectKey = "SET_OBJECT";
	public static final String setApplicationKey = "SET_APPLICATION";
	public static final String setGroupKey = "SET_GROUP";
	
	public String setNode;
	public String setObject;
	public String setApplication;
	public String setGroup;
	
	public String actionType;
	
	public static final String helpTextKey = "HELPTEXT";
	public String helpText;	

	public static final String helpTextIdKey = "HELPTEXT_ID";	
	public String helpTextId;	
	
	public static final String textKey = "TEXT";
	
	public String messageTemplate;	
	
	public static final String keyName = "KEY";
	public String key;	

	public static final String ackKey = "ACKKEY";	
	public String ackValue;

	public static final String severityKey = "SEVERITY";	
	public int severity = 0;

	public static final String durationKey = "DURATION";	
	public long duration = 0;	

	public static final String objectKey = "OBJECT";	
	public String object = "";	

	/**
	 * Object value meaning any object; fromProperties turns it into an empty object with no
	 * matcher.
	 */
	public static final String anyObjectKey = "<*>";	
	
	public static final String resetKey = "RESET";	
	/**
	 * NaN until parsed. A chained rule with no RESET gets its threshold as reset.
	 */
	public double reset = Double.NaN;	

	public static final String thresholdKey = "THRESHOLD";	
	public double threshold = Double.NaN;
	
	public static final String ignoreResetKey = "IGNORE_RESET";
	public boolean ignoreReset = false;
	
	public String description = null;
	public String conditionId = null;
	
	public String autoAction = null;
	public String opAction = null;
	
	public String autoActionNode = "";
	/**
	 * Kept when the timeout property is absent or not an integer.
	 */
	public int autoActionTimeout = 120;

	
	public int resendCount = 0;
	
	/**
	 * Null when the object is empty or its pattern failed to compile, and matches then returns
	 * false for every name.
	 */
	public RouteTemplate matcher = null;
	
	public int insertClosed = 0;
	
	public static final String stopKey = "STOP";
	
	/**
	 * Holds 15 entries after createDefault or fromProperties; toProperties reads indexes 0 to 14.
	 */
	public ArrayList<String> extraFields;
	
	/**
	 * Leaves extraFields empty and several text fields null. toProperties needs both filled, and
	 * createDefault and fromProperties do that.
	 */
	public ThresholdRule() 
	{
		severity = 0;
		key = null;
		ackValue = null;
		messageTemplate = null;
		helpText = null;
		helpTextId = null;
		ignoreReset = false;
		description = null;
		conditionId = null;
		autoAction = null;
		opAction = null;
		setNode = "";
		setObject = "";
		setApplication = "";
		setGroup = "";
		autoActionNode = "";
		autoActionTimeout = 120;
		resendCount = 0;
		this.typeA = 0;
		this.typeK = 0;
		this.dedup = true;
		this.matcher = null;
		insertClosed = 0;
		actionType = null;
		extraFields = new ArrayList<String>(15);
	}



	/**
	 * Returns false when there is no matcher. On a match, the matcher's captured groups are copied
	 * into the caller's map, replacing entries with the same keys.
	 */
	public boolean matches(String objName, Map groups) 
	{
		boolean isMatched = false;
		if (this.matcher != null)
		{	
			isMatched = matcher.matches(objName);
			if (groups != null
					&&
				isMatched == true)
			{
				Map matchedGroups = matcher.getGroups();
				if (matchedGroups != null
						&&
					matchedGroups.size() > 0)
				{
					groups.putAll(matchedGroups);
				}
			}
		}
		return isMatched;
	}
	
	/**
	 * index is zero-based, and the description ends in index + 1. Threshold and reset start at 0,
	 * both ids are fresh UUIDs and the 15 extra fields are empty.
	 */
	public static ThresholdRule createDefault(int index) 
	{
		ThresholdRule ret = new ThresholdRule();
		
		ret.key = "";
		ret.ackValue = "";
		ret.autoAction = "";
		ret.opAction = "";
		ret.autoActionNode = "";

		ret.conditionId = UUID.randomUUID().toString();
		ret.description = StringDecoder.decode("") + (index + 1) ;
		ret.duration = 0;
		ret.helpText = "";
		ret.helpTextId = UUID.randomUUID().toString();
		ret.ignoreReset = false;
		ret.object = "";
		ret.resendCount = 0;
		ret.reset = 0;
		ret.messageTemplate = "Monitor <$NAME> value (<$VALUE>) exceeded the threshold <$THRESHOLD>.";
		ret.threshold = 0;
		ret.actionType = ThresholdRule.sendKey;
		ret.setNode = "";
		ret.setObject = "";
		ret.setApplication = "";
		ret.setGroup = "";
		
		ret.fillExtraFields();
		
		return ret;
	}
	
	
	/**
	 * Each has-check is true only for a non-null, non-empty value.
	 */
	public boolean hasSetNode ()
	{
		if ((this.setNode != null) && (this.setNode.length() > 0))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	public boolean hasSetObject ()
	{
		if ((this.setObject != null) && (this.setObject.length() > 0))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	public boolean hasSetApplication ()
	{
		if ((this.setApplication != null) && (this.setApplication.length() > 0))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	public boolean hasSetGroup ()
	{
		if ((this.setGroup != null) && (this.setGroup.length() > 0))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	/**
	 * THRESHOLD, DURATION, SEVERITY and TEXT must be present, because their values are trimmed
	 * without a null check and a missing one throws NullPointerException. A missing id gets a new
	 * UUID.
	 */
	public static ThresholdRule fromProperties(Properties properties, boolean chained) throws FatalException 
	{
		ThresholdRule ret = new ThresholdRule();
		
		ret.conditionId = properties.getProperty(ThresholdRule.conditionIdKey);
		if (ret.conditionId == null) 
		{
		    ret.conditionId = UUID.randomUUID().toString();
		    // assign GUID automatically
		}
		ret.object = properties.getProperty(ThresholdRule.objectKey, "").trim();
		// Blank text, the any-object marker and one further fixed spelling all become the empty
		// object, which gets no matcher.
		if (ret.object == null || ret.object.equalsIgnoreCase(StringDecoder.decode("")) || ret.object
				.equalsIgnoreCase(anyObjectKey) || ret.object.equalsIgnoreCase("")) 
		{
			ret.object = "";
		}
		else
		{
			// alternatives without a character class get wrapped
			if (ret.object.indexOf('|') != -1 && ret.object.indexOf('[' ) == -1)
			{
				ret.object = StringDecoder.decode("") + ret.object + StringDecoder.decode(""
						);
			}
			
			try 
			{
				// A pattern that fails to compile is logged and leaves matcher null, so this rule
				// matches no object.
				ret.matcher = RouteTemplate.cached(ret.object);
			}
			catch (FeedException e) 
			{
				FileLogger.log(1, StringDecoder.decode(""
						) + ret.conditionId + StringDecoder.decode(""
								) + ret.object);
			}
		}
		
		// parseThreshold raises FatalException when neither decimal form parses.
		ret.threshold = parseThreshold(properties.getProperty(ThresholdRule.thresholdKey).trim());
		String resetText = properties.getProperty(ThresholdRule.resetKey);
		if (resetText != null)
			ret.reset = parseThreshold(resetText.trim());
		
		// Threshold 90 with no RESET gives reset 90 when chained, leaving no band between the two.
		if (chained && Double.isNaN(ret.reset))
		{
			ret.reset = ret.threshold;
		}
		
		String resendString = properties.getProperty(ThresholdRule.resendKey);
		
		if (resendString != null)
		{
			// Parsed as a number and truncated, so 2.7 becomes 2.
			ret.resendCount = (int)parseThreshold (resendString);
		}
		
		String durationString = properties.getProperty(ThresholdRule.durationKey).trim();
		try 
		{
			// A non-numeric duration leaves the default 0.
			ret.duration = Long.parseLong(durationString);
		} 
		catch (NumberFormatException e) {}
		
		String str = properties.getProperty(ThresholdRule.severityKey).trim();
		// A single character is read as a numeric level, for example 3. Anything longer goes
		// through Severity.parseLevel as a level name, which is the form toProperties writes.
		if (str.length() == 1)
		{
			ret.severity = Integer.parseInt(str);
		}
		else {
			ret.severity = Severity.parseLevel(str);
		}
		
		ret.ackValue = properties.getProperty(ThresholdRule.ackKey, "").trim();
		ret.key = properties.getProperty(ThresholdRule.keyName, "").trim();
		ret.messageTemplate = properties.getProperty(ThresholdRule.textKey).trim();
		
		ret.helpText = properties.getProperty(ThresholdRule.helpTextKey, "").trim();
		ret.helpTextId = properties.getProperty(ThresholdRule.helpTextIdKey, "").trim();
		
		if (ret.helpText == null) ret.helpText = "";
		if (ret.helpTextId == null) ret.helpTextId = "";
		
		try 
		{
			// A missing property throws from trim and is caught, leaving false. Only "true", in
			// any case, yields true.
			str = properties.getProperty(ThresholdRule.ignoreResetKey).trim();
			ret.ignoreReset = Boolean.parseBoolean(str);
		} 
		catch (RuntimeException e) {}
		
		ret.description = properties.getProperty(ThresholdRule.cDescriptionKey);
		if (ret.description == null) 
		{
			// Defaults to a fixed prefix followed by the severity's name.
			ret.description = StringDecoder.decode("") + Severity
					.levelToName(ret.severity);
		}
		ret.autoAction = properties.getProperty(ThresholdRule.autoActionKey, "");
		ret.autoActionNode = properties.getProperty(ThresholdRule.autoActionNodeKey, "");
		
		str = properties.getProperty(ThresholdRule.autoActionTimeoutKey);
		if (str != null) 
		{
			try 
			{
				// A bad value is logged, and the default 120 stays.
				ret.autoActionTimeout = Integer.parseInt(str);
			} catch (NumberFormatException e) 
			{
				FileLogger.log(5, StringDecoder.decode(""
						) + ret.conditionId);
			}
		}
		
		ret.opAction = properties.getProperty(ThresholdRule.opActionKey, "");
		
		ret.setNode = properties.getProperty(ThresholdRule.setNodeKey, "");
		ret.setObject = properties.getProperty(ThresholdRule.setObjectKey, "");
		ret.setApplication = properties.getProperty(ThresholdRule.setApplicationKey, "");
		ret.setGroup = properties.getProperty(ThresholdRule.setGroupKey, "");
		// Defaults to SEND when absent.
		ret.actionType = properties.getProperty(ThresholdRule.actionTypeKey, ThresholdRule.sendKey);
		
		str = properties.getProperty(ThresholdRule.typeAKey);
		if (str != null)
		{
			try 
			{
				ret.typeA = Integer.parseInt(str);
			} 
			catch (NumberFormatException e)
			{
				FileLogger.log(5, StringDecoder.decode("") + ret.conditionId);
			}
		}
		
		str = properties.getProperty(ThresholdRule.typeKKey);
		if (str != null)
		{
			try 
			{
				ret.typeK = Integer.parseInt(str);
			} 
			catch (NumberFormatException e)
			{
				FileLogger.log(5, StringDecoder.decode("") + ret.conditionId);
			}
		}
		
		str = properties.getProperty(ThresholdRule.dedupKey);
		if (str != null && str.equalsIgnoreCase(StringDecoder.decode("")))
		{
			ret.dedup = false; 
		}
		
		str = properties.getProperty(ThresholdRule.insertClosedKey);
		if (str != null)
		{
			try 
			{
				// Any failure leaves 0.
				ret.insertClosed = Integer.parseInt (str);
			} 
			catch (Throwable e)
			{
				
			}
		}
		
		str = "";
		// Properties 1 to 15 fill indexes 0 to 14. A missing or empty value, or one that splits
		// into a single piece, becomes an empty string, so the list always ends with 15 entries.
		for (int index = 0; index < 15 ; index++)
		{
			str = properties.getProperty(index + 1 + "");
			
			if (str != null)
			{ 
				if (str.length() == 0
						|| 
					str.split(StringDecoder.decode("")).length == 1)
				{
					ret.extraFields.add("");
				}
				else
				{
					ret.extraFields.add(str);
				}
			}
			else
			{
				ret.extraFields.add("");
			}
		}
		return ret;
	}

	private void fillExtraFields() 
	{
		for (int index = 0; index < 15 ; index++)
		{
			extraFields.add("");
		}
	}

	/**
	 * First parses the text as given, then swaps the decimal mark: 1,5 becomes 1.5 and parses as
	 * 1.5. The text NaN parses to NaN, so a NaN reset written by toProperties reads back. A null
	 * argument throws NullPointerException from Double.parseDouble instead of FatalException.
	 */
	public static double parseThreshold(String str) 
	{
		double ret = Double.NaN;
		try 
		{
			ret = Double.parseDouble(str);
		}
		catch (NumberFormatException e)
		{
			if (str.indexOf('.') != -1)
			{
				str = str.replace('.', ',');
			}
			else if (str.indexOf(',') != -1)
			{
				str = str.replace(',', '.');
			}
			
			try 
			{
				ret = Double.parseDouble(str);
			}
			catch (NumberFormatException e1)
			{
				throw new FatalException(StringDecoder.decode(""));
			}
		}
		return ret;
	}
	
	/**
	 * Writes every stored field under its key. Each text field must be non-null, because
	 * Properties rejects null values. Severity is written as its level name.
	 */
	public Properties toProperties() 
	{
		Properties ret = new Properties();
	
		ret.setProperty(ThresholdRule.objectKey, object);
		ret.setProperty(ThresholdRule.thresholdKey, String.valueOf(threshold));
		ret.setProperty(ThresholdRule.resetKey, String.valueOf(reset));
		ret.setProperty(ThresholdRule.durationKey, String.valueOf(duration));
		ret.setProperty(ThresholdRule.severityKey, Severity.levelToName(severity));
		ret.setProperty(ThresholdRule.keyName, key);
		ret.setProperty(ThresholdRule.ackKey, ackValue);
		ret.setProperty(ThresholdRule.textKey, messageTemplate);
		ret.setProperty(ThresholdRule.helpTextKey, helpText);
		ret.setProperty(ThresholdRule.helpTextIdKey, helpTextId);
		ret.setProperty(ThresholdRule.cDescriptionKey, description);
		ret.setProperty(ThresholdRule.conditionIdKey, conditionId);
		ret.setProperty(ThresholdRule.resendKey, String.valueOf(resendCount));
		
		ret.setProperty(ThresholdRule.actionTypeKey, actionType);
		ret.setProperty(ThresholdRule.autoActionKey, autoAction);
		ret.setProperty(ThresholdRule.autoActionNodeKey, autoActionNode);
		ret.setProperty(ThresholdRule.autoActionTimeoutKey, String.valueOf(autoActionTimeout));
		ret.setProperty(ThresholdRule.opActionKey, opAction);
		ret.setProperty(ThresholdRule.setNodeKey, setNode);
		ret.setProperty(ThresholdRule.setObjectKey, setObject);
		ret.setProperty(ThresholdRule.setApplicationKey, setApplication);
		ret.setProperty(ThresholdRule.setGroupKey, setGroup);
		
		if (ignoreReset)
			ret.setProperty(ThresholdRule.ignoreResetKey, StringDecoder.decode(""));
		else
			ret.setProperty(ThresholdRule.ignoreResetKey, StringDecoder.decode(""));
		
		ret.setProperty(ThresholdRule.typeAKey, String.valueOf(typeA));
		ret.setProperty(ThresholdRule.typeKKey, String.valueOf(typeK));
		ret.setProperty(ThresholdRule.dedupKey, String.valueOf(dedup));
		ret.setProperty(ThresholdRule.insertClosedKey, String.valueOf(insertClosed));
		
		String str = "";
		// Mirrors the reading rule: a value is kept only when it is non-empty and splits into more
		// than one piece. Every other value is written as an empty string, under keys 1 to 15.
		for (int index = 0; index < 15 ; index++)
		{
			str = extraFields.get(index);
			if (str != null
					&&
				str.length() != 0
				&&
				str.split(StringDecoder.decode("")).length != 1)
			{
				ret.setProperty(index + 1 + "", str);
			}
			else
			{
				ret.setProperty(index + 1 + "", "");
			}
		}
		
		return ret;
	}

	
	public int getSeverity() 
	{
		return this.severity;
	}

	public int getInsertClosed() 
	{
		return this.insertClosed;
	}
	
	public double getThreshold() 
	{
		return this.threshold;
	}

	/**
	 * Identity comparison, the same as Object.
	 */
	public boolean equals(Object o) 
	{
		return super.equals(o);
	}

	/**
	 * The copy gets its own matcher and extra-field list. The new id and help-text id are set on a
	 * map whose entries shadow the serialized defaults, so fromProperties reads the fresh UUIDs.
	 */
	@Override
	public ThresholdRule clone()
	{
		Properties props = toProperties();
		Properties newProps = new Properties(props);
		newProps.setProperty(ThresholdRule.conditionIdKey, UUID.randomUUID().toString());
		newProps.setProperty(ThresholdRule.helpTextIdKey, UUID.randomUUID().toString());
		ThresholdRule ret = fromProperties(newProps, this.ignoreReset);
		return ret;
	}



	/**
	 * Returns the live list, so changes made through it alter this rule.
	 */
	public ArrayList<String> getExtraFields() 
	{
		return extraFields;
	}



	public String getSetNode() 
	{
		return setNode;
	}
	
	/**
	 * A rule prints as its id.
	 */
	public String toString() {
		
		return this.conditionId;
	}



	public String getSetApplication() {
		return setApplication;
	}



	public String getSetGroup() {
		return setGroup;
	}



	public String getSetObject() {
		return setObject;
	}
	
}
