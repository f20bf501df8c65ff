/*
 * Holds one alert-matching rule that is read from a flat Properties map, compiled into two
 * RouteTemplate matchers and written back out. fromProperties fills in defaults and normalises
 * values, then calls compile, which joins the node, primaryExtra, application, object and severity
 * patterns into typeMatcher and turns text into objectMatcher. create builds a wildcard rule and
 * sets both matchers directly, without compile. matches, hasObjects, getObjects and isCatchAll all
 * read those matchers, so compile or create must have run first. toProperties reverses the
 * mapping, including the inverted NEGATION flag and the fifteen numbered lines.
 */
package com.britevio.alarm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.britevio.errors.FeedException;
import com.britevio.log.FileLogger;
import unnamed.StringDecoder;

public class AlertRule
	implements Cloneable
{
	public static final String APPLICATION_KEY = "APPLICATION";
	public static final String ACTIONTYPE_KEY = "ACTIONTYPE";
	public static final String NODE_KEY = "NODE";
	public static final String OBJECT_KEY = "OBJECT";
	public static final String SEVERITY_KEY = "SEVERITY";
	public static final String ACKKEY_KEY = "ACKKEY";
	public static final String HELPTEXT_KEY = "HELPTEXT";
	public static final String HELPTEXT_ID_KEY = "HELPTEXT_ID";
	public static final String CONDITION_ID_KEY = "CONDITION_ID";
	public static final String TEXT_KEY = "TEXT";
	public static final String C_DESCRIPTION_KEY = "C_DESCRIPTION";
	public static final String SUPP_TIME_KEY = "SUPP_TIME";
	public static final String SUPP_COUNT_KEY = "SUPP_COUNT";
	public static final String SET_SEVERITY_KEY = "SET_SEVERITY";
	public static final String SET_APPLICATION_KEY = "SET_APPLICATION";
	public static final String SET_OBJECT_KEY = "SET_OBJECT";
	public static final String SET_TEXT_KEY = "SET_TEXT";
	public static final String SET_NODE_KEY = "SET_NODE";
	public static final String NEGATION_KEY = "NEGATION";
	public static final String STOP_VALUE = "STOP";
	public static final String WILDCARD_VALUE = "<*>";
	
	public static final String EMPTY_KEY_A = "";
	
	public static final String EMPTY_KEY_B = "";
	
	public static final String EMPTY_KEY_C = "";
	
	public static final String SEND_KEY = "SEND";
	public static final String OPACTION_KEY = "OPACTION";
	public static final String AUTOACTION_KEY = "AUTOACTION";
	public static final String AUTOACTION_NODE_KEY = "AUTOACTION_NODE";
	public static final String AUTOACTION_TIMEOUT_KEY = "AUTOACTION_TIMEOUT";
	
	public String conditionId = null;
	public String severityPattern = null;
	public String applicationPattern = null;
	public String objectPattern = null;
	public String text = null;
	public String primaryExtra = null;
	public String nodePattern = null;
	public String secondaryExtra = null;
	public String ackKey = null;
	public String helpText = null;
	public String helpTextId = null;
	public String setSeverity = null;
	public String setApplication = null;
	public String setObject = null;
	public String setText = null;
	public String extraValue = null;
	public String setNode = null;
	/**
	 * Holds the inverse of the NEGATION property: fromProperties stores !parseBoolean and
	 * toProperties writes !negation. An absent property therefore gives true, and a rule written
	 * back out then carries NEGATION "false".
	 */
	public boolean negation = true;
	public boolean stopFlag = false;
	public String actionType = null;
	/**
	 * Written out by toProperties as suppressSeconds / 60 with integer division, so 150 is stored
	 * as 2 and any value under 60 is stored as 0.
	 */
	public int suppressSeconds = 0;
	public int suppressCount = 0;
	public String description = null;
	public String ruleName = null;
	public String autoAction = null;
	public String autoActionNode = "";
	/**
	 * Default kept when AUTOACTION_TIMEOUT is absent or not an integer.
	 */
	public int autoActionTimeout = 120;
	public String opAction = null;
	private RouteTemplate objectMatcher = null;
	private RouteTemplate typeMatcher = null;
	public RouteTemplate filterMatcher = null;
	public String applicationPrefix = null;
	public String key = null;
	public String applicationFilter = null;
	public int typeACode = 0;
	public int typeKCode = 0;
	public boolean dedupl = true;
	/**
	 * Lazy result of isCatchAll. It stays null until the first call and is then reused on every
	 * later call.
	 */
	private Boolean cachedActive = null;
	public int insertClosed = 0;
	/**
	 * Fifteen slots that map to the properties "1" to "15". fromProperties and create fill all of
	 * them, and toProperties reads indexes 0 to 14, so a rule made only by the constructor has an
	 * empty list and toProperties would fail on it.
	 */
	public ArrayList<String> lines;
	public static final String DEDUPL_KEY = "DEDUPL";
	public static final String INSERT_CLOSED_KEY = "INSERT_CLOSED";
	public static final String TYPE_A_KEY = "TYPE_A";
	public static final String TYPE_K_KEY = "TYPE_K";
	public static final String VFILTER_KEY = "VFILTER";
	
	@Override
	public AlertRule clone()
	{
		// Makes a new rule field by field. Both ids are fresh random UUIDs, so the copy counts as
		// a separate rule. The matchers are shared by reference, and cachedActive starts null
		// again.
		AlertRule copy = new AlertRule();

		copy.ackKey = ackKey;
		copy.autoAction = (autoAction + "");
		copy.autoActionNode = (autoActionNode + "");
		copy.autoActionTimeout = autoActionTimeout;
		copy.opAction = opAction;
		copy.applicationPattern = (applicationPattern + "");
		copy.conditionId = UUID.randomUUID().toString();
		copy.description = description;
		copy.negation = negation;
		copy.helpText = helpText;
		copy.helpTextId = UUID.randomUUID().toString();
		copy.actionType = actionType;
		copy.stopFlag = stopFlag;
		copy.typeMatcher = typeMatcher;
		copy.objectMatcher = objectMatcher;
		copy.primaryExtra = (primaryExtra + "");
		copy.secondaryExtra = (secondaryExtra + "");
		copy.nodePattern = (nodePattern + "");
		copy.objectPattern = (objectPattern + "");
		copy.ruleName = ruleName;
		// A null setApplication, extraValue, setNode, setObject or setText is set to "" on this
		// rule itself, not only on the copy.
		if (setApplication == null) {
			setApplication = "";
		}
		copy.setApplication = (setApplication + "");
		if (extraValue == null) {
			extraValue = "";
		}
		copy.extraValue = (extraValue + "");
		if (setNode == null) {
			setNode = "";
		}
		copy.setNode = (setNode + "");
		if (setObject == null) {
			setObject = "";
		}
		copy.setObject = (setObject + "");
		copy.setSeverity = setSeverity;
		if (setText == null) {
			setText = "";
		}
		copy.setText = (setText + "");
		copy.severityPattern = (severityPattern + "");
		copy.text = (text + "");
		copy.suppressSeconds = suppressSeconds;
		copy.suppressCount = suppressCount;
		copy.typeACode = typeACode;
		copy.typeKCode = typeKCode;
		copy.dedupl = dedupl;
		copy.insertClosed = insertClosed;
		copy.applicationFilter = applicationFilter;
		copy.filterMatcher = filterMatcher;
		copy.applicationPrefix = applicationPrefix;
		
		// The copy gets its own list holding the same line strings, so later changes to either
		// list do not affect the other.
		copy.lines.addAll(lines);

		return copy;
	}

	public HashSet expandCombinations()
	{
		// Gives every application/object pair as one string. Each entry is the application, a
		// decoded separator and the object, so 2 applications and 3 objects give up to 6 distinct
		// entries. Both applicationPattern and primaryExtra must be non-null.
		HashSet result = new HashSet();

		ArrayList applications = new ArrayList();
		// A '*' anywhere in the pattern turns the whole list into the single wildcard, even when
		// the pattern also contains '|'.
		if (applicationPattern.indexOf('*') != -1)
		{
			applications.add("<*>");
		}
		else if (applicationPattern.indexOf('|') != -1)
		{
			// Brackets are stripped once around the whole alternation, and only then is it split
			// and each piece trimmed.
			String apl = stripBrackets(applicationPattern);
			String[] als = apl.split(StringDecoder.decode(""));
			int i = 0; for (int sz = als.length; i < sz; i++)
			{
				applications.add(als[i].trim());
			}
		}
		else
		{
			applications.add(stripBrackets(applicationPattern));
		}
		ArrayList objects = new ArrayList();
		// primaryExtra is expanded by the same three cases as applicationPattern.
		if (primaryExtra.indexOf('*') != -1)
		{
			objects.add("<*>");
		}
		else if (primaryExtra.indexOf('|') != -1)
		{
			String obj = stripBrackets(primaryExtra);
			String[] objs = obj.split(StringDecoder.decode(""));
			int i = 0; for (int sz = objs.length; i < sz; i++)
			{
				objects.add(objs[i].trim());
			}
		}
		else
		{
			objects.add(stripBrackets(primaryExtra));
		}
		int i = 0; for (int sz = applications.size(); i < sz; i++)
		{
			String application = (String)applications.get(i);
			int j = 0; for (int sz2 = objects.size(); j < sz2; j++)
			{
				String object = (String)objects.get(j);
				result.add(application + StringDecoder.decode("") + object);
			}
		}
		return result;
	}
	
	public int getInsertClosed()
	{
		return insertClosed;
	}

	public Properties toProperties()
	{
		// Properties.setProperty throws NullPointerException for a null value, so description,
		// conditionId, the pattern fields, ackKey, helpText, helpTextId, actionType, autoAction,
		// autoActionNode and opAction must all be non-null here. fromProperties and create leave
		// them non-null.
		Properties props = new Properties();
		props.setProperty("C_DESCRIPTION", description);
		props.setProperty("CONDITION_ID", conditionId);
		props.setProperty("SEVERITY", severityPattern);
		props.setProperty("APPLICATION", applicationPattern);
		props.setProperty("OBJECT", objectPattern);
		props.setProperty("TEXT", text);
		props.setProperty("", primaryExtra);
		props.setProperty("NODE", nodePattern);
		props.setProperty("", secondaryExtra);
		props.setProperty("ACKKEY", ackKey);
		props.setProperty("HELPTEXT", helpText);
		props.setProperty("HELPTEXT_ID", helpTextId);
		props.setProperty("ACTIONTYPE", actionType);
		props.setProperty("NEGATION", "" + (!negation));
		props.setProperty("AUTOACTION", autoAction);
		props.setProperty("AUTOACTION_NODE", autoActionNode);
		props.setProperty("AUTOACTION_TIMEOUT", autoActionTimeout + "");
		props.setProperty("OPACTION", opAction);
		// A null setSeverity is written as the wildcard, which fromProperties reads back as null,
		// so the unset state survives a round trip.
		if (setSeverity != null)
		{
			props.setProperty("SET_SEVERITY", setSeverity);
		}
		else
		{
			props.setProperty("SET_SEVERITY", "<*>");
		}
		// A null setApplication, setObject, setText, extraValue or setNode is written as "".
		// fromProperties turns "" back into null.
		if (setApplication != null) {
			props.setProperty("SET_APPLICATION", setApplication);
		} else {
			props.setProperty("SET_APPLICATION", "");
		}
		if (setObject != null) {
			props.setProperty("SET_OBJECT", setObject);
		} else {
			props.setProperty("SET_OBJECT", "");
		}
		if (setText != null) {
			props.setProperty("SET_TEXT", setText);
		} else {
			props.setProperty("SET_TEXT", "");
		}
		if (extraValue != null) {
			props.setProperty("", extraValue);
		} else {
			props.setProperty("", "");
		}
		if (setNode != null) {
			props.setProperty("SET_NODE", setNode);
		} else {
			props.setProperty("SET_NODE", "");
		}
		// stored in minutes, kept in seconds
		if (suppressSeconds > 0) {
			props.setProperty("SUPP_TIME", suppressSeconds / 60 + StringDecoder.decode(""));
		} else {
			props.setProperty("SUPP_TIME", "0");
		}
		props.setProperty("SUPP_COUNT", suppressCount + "");

		props.setProperty("TYPE_A", typeACode + "");
		props.setProperty("TYPE_K", typeKCode + "");
		props.setProperty("DEDUPL", dedupl + "");
		props.setProperty("INSERT_CLOSED", insertClosed + "");
		// VFILTER is written only when a filter string exists. Its prefix and matcher are not
		// written separately, because fromProperties derives them from this string again.
		if (applicationFilter != null) {
			props.setProperty("VFILTER", applicationFilter);
		}
		// Uses the same blanking test as fromProperties, so a line that splits into a single piece
		// is written as "".
		for (int i = 0; i < 15; i++)
		{
			String line = (String)lines.get(i);
			if ((line == null) || (line.length() == 0) || (line.split(StringDecoder.decode("")).length == 1)) {
				props.setProperty(i + 1 + "", "");
			}
			else
			{
				props.setProperty(i + 1 + "", line);
			}
		}
		return props;
	}
	
	public boolean hasObjects()
	{
		// True when the text pattern compiled into objectMatcher has at least one group. Needs
		// compile or create to have set objectMatcher.
		if (objectMatcher.getGroups().size() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean isCatchAll()
	{
		// computed once and cached
		if (cachedActive == null)
		{
			String objectPattern = objectMatcher.getRegex();
			
			// Needs both matchers, so compile or create must have run before the first call. A
			// rule that has a VFILTER matcher is never catch-all.
			if ((typeMatcher.getRegex().equals(StringDecoder.decode(""))) && ((objectPattern.equals(StringDecoder.decode(""))) || (objectPattern.equals(StringDecoder.decode("")))) && (filterMatcher == null)) {
				cachedActive = new Boolean(true);
			} else {
				cachedActive = new Boolean(false);
			}
		}
		return cachedActive;
	}
	
	public AlertRule()
	{
		// The capacity of 15 does not create entries. initLines or fromProperties must add the
		// fifteen slots.
		lines = new ArrayList(15);
	}
	
	private void initLines()
	{
		for (int i = 0; i < 15; i++) {
			lines.add("");
		}
	}
	
	public boolean matchesFilter(String tag)
	{
		// With no filter, or when VFILTER had a single token and so no prefix was set, every tag
		// passes.
		if ((filterMatcher == null) || (applicationPrefix == null)) {
			return true;
		}
		String prefix = tag;
		
		return filterMatcher.matches(prefix);
	}
	
	public static AlertRule fromProperties(Properties props, String ruleName, int defaultTimeout, int defaultCount)
		throws FeedException
	{
		// Fills the rule from props in a fixed order and ends with compile, which throws
		// FeedException when a pattern does not compile. defaultTimeout and defaultCount apply
		// only when SUPP_TIME or SUPP_COUNT is missing.
		AlertRule ar = new AlertRule();
		
		ar.ruleName = ruleName;
		ar.description = props.getProperty("C_DESCRIPTION", "");
		ar.conditionId = ((String)props.get("CONDITION_ID"));
		if (ar.conditionId == null) {
			ar.conditionId = UUID.randomUUID().toString();
		}
		ar.severityPattern = ((String)props.get("SEVERITY"));
		// An empty or missing SEVERITY, APPLICATION, OBJECT, primaryExtra or NODE becomes the
		// wildcard, so compile and expandCombinations never see null in these fields.
		if ((ar.severityPattern == null) || (ar.severityPattern.length() == 0)) {
			ar.severityPattern = "<*>";
		}
		ar.applicationPattern = ((String)props.get("APPLICATION"));
		if ((ar.applicationPattern == null) || (ar.applicationPattern.length() == 0)) {
			ar.applicationPattern = "<*>";
		}
		ar.objectPattern = ((String)props.get("OBJECT"));
		if ((ar.objectPattern == null) || (ar.objectPattern.length() == 0)) {
			ar.objectPattern = "<*>";
		}
		ar.text = ((String)props.get("TEXT"));
		if (ar.text == null) {
			ar.text = "";
		}
		ar.primaryExtra = ((String)props.get(""));
		if ((ar.primaryExtra == null) || (ar.primaryExtra.length() == 0)) {
			ar.primaryExtra = "<*>";
		}
		ar.nodePattern = ((String)props.get("NODE"));
		if ((ar.nodePattern == null) || (ar.nodePattern.length() == 0)) {
			ar.nodePattern = "<*>";
		}
		ar.secondaryExtra = props.getProperty("", "");
		
		ar.ackKey = props.getProperty("ACKKEY", "");
		ar.helpText = props.getProperty("HELPTEXT", "");
		ar.helpTextId = props.getProperty("HELPTEXT_ID", "");
		
		ar.suppressSeconds = defaultTimeout;
		String autoSuppress = (String)props.get("SUPP_TIME");
		if (autoSuppress == null)
		{
			ar.suppressSeconds = defaultTimeout;
		}
		else
		{
			// A present SUPP_TIME is converted by PolicyXmlReader.parseDuration. A result of zero
			// or less means no time suppression, and the default is not used then.
			int timeout = PolicyXmlReader.parseDuration(autoSuppress, false);
			if (timeout > 0) {
				ar.suppressSeconds = timeout;
			} else {
				ar.suppressSeconds = 0;
			}
		}
		ar.suppressCount = defaultCount;
		String suppressCount = (String)props.get("SUPP_COUNT");
		if (suppressCount == null)
		{
			ar.suppressCount = defaultCount;
		}
		else
		{
			// A present SUPP_COUNT that is not a number or not positive gives 0, not defaultCount.
			// For example, "abc" and "-3" both give 0.
			int count;
			try
			{
				count = Integer.parseInt(suppressCount);
				if (count > 0) {
					ar.suppressCount = count;
				} else {
					ar.suppressCount = 0;
				}
			}
			catch (NumberFormatException e)
			{
				ar.suppressCount = 0;
			}
		}
		if (ar.suppressSeconds < 0) {
			ar.suppressSeconds = 0;
		}
		ar.setSeverity = ((String)props.get("SET_SEVERITY"));
		ar.setApplication = ((String)props.get("SET_APPLICATION"));
		ar.setObject = ((String)props.get("SET_OBJECT"));
		ar.setText = ((String)props.get("SET_TEXT"));
		ar.extraValue = ((String)props.get(""));
		ar.setNode = ((String)props.get("SET_NODE"));
		// Empty override values become null, so that null alone means "no override" in the later
		// code.
		if ((ar.setApplication != null) && (ar.setApplication.length() == 0)) {
			ar.setApplication = null;
		}
		if ((ar.setObject != null) && (ar.setObject.length() == 0)) {
			ar.setObject = null;
		}
		if ((ar.setText != null) && (ar.setText.length() == 0)) {
			ar.setText = null;
		}
		if ((ar.extraValue != null) && (ar.extraValue.length() == 0)) {
			ar.extraValue = null;
		}
		if ((ar.setNode != null) && (ar.setNode.length() == 0)) {
			ar.setNode = null;
		}
		// The override severity is trimmed first. Empty, the wildcard, or a value for which
		// Severity.parseLevel returns 0 all clear it to null.
		if (ar.setSeverity != null)
		{
			ar.setSeverity = ar.setSeverity.trim();
			if ((ar.setSeverity.length() == 0) || (ar.setSeverity.equals("<*>"))) {
				ar.setSeverity = null;
			} else {
				int intLevel = Severity.parseLevel(ar.setSeverity);
				if (intLevel == 0) {
					ar.setSeverity = null;
				}
			}
		}
		ar.actionType = props.getProperty("ACTIONTYPE", "");
		// STOP is matched case-insensitively, so "stop" also sets stopFlag. actionType itself
		// keeps its original spelling.
		if (ar.actionType.equalsIgnoreCase("STOP")) {
			ar.stopFlag = true;
		}
		String negation = (String)props.get("NEGATION");
		
		ar.negation = (!Boolean.parseBoolean(negation));
		ar.autoAction = props.getProperty("AUTOACTION");
		if (ar.autoAction == null) {
			ar.autoAction = "";
		}
		ar.autoActionNode = props.getProperty("AUTOACTION_NODE");
		if (ar.autoActionNode == null) {
			ar.autoActionNode = "";
		}
		String timeout = props.getProperty("AUTOACTION_TIMEOUT");
		if (timeout != null) {
			try
			{
				// On a bad number the timeout keeps its default of 120 and the condition id is
				// logged.
				ar.autoActionTimeout = Integer.parseInt(timeout);
			}
			catch (NumberFormatException e)
			{
				FileLogger.log(5, StringDecoder.decode("") + ar.conditionId);
			}
		}
		ar.opAction = props.getProperty("OPACTION");
		if (ar.opAction == null) {
			ar.opAction = "";
		}
		String typeACodes = props.getProperty("TYPE_A");
		if (typeACodes != null) {
			try
			{
				ar.typeACode = Integer.parseInt(typeACodes);
			}
			catch (NumberFormatException e)
			{
				FileLogger.log(5, StringDecoder.decode("") + ar.conditionId);
			}
		}
		String typeKCodes = props.getProperty("TYPE_K");
		if (typeKCodes != null) {
			try
			{
				ar.typeKCode = Integer.parseInt(typeKCodes);
			}
			catch (NumberFormatException e)
			{
				FileLogger.log(5, StringDecoder.decode("") + ar.conditionId);
			}
		}
		// typeACodes is reused here to hold the DEDUPL value. Only a value equal, ignoring case,
		// to the decoded string turns deduplication off, and any other value leaves it true.
		typeACodes = props.getProperty("DEDUPL");
		if ((typeACodes != null) && (typeACodes.equalsIgnoreCase(StringDecoder.decode("")))) {
			ar.dedupl = false;
		}
		String insertClosed = props.getProperty("INSERT_CLOSED");
		if (insertClosed != null) {
			try
			{
				// Any failure leaves insertClosed at 0 and is not logged.
				ar.insertClosed = Integer.parseInt(insertClosed);
			}
			catch (Throwable ignored) {}
		}
		// Always adds exactly fifteen entries in property order, so index i holds property i+1.
		for (int i = 0; i < 15; i++)
		{
			String line = props.getProperty(i + 1 + "");
			if ((line == null) || (line.length() == 0) || (line.split(StringDecoder.decode("")).length == 1)) {
				ar.lines.add("");
			} else {
				ar.lines.add(line);
			}
		}
		ar.applicationFilter = props.getProperty("VFILTER");
		if ((ar.applicationFilter != null) && (ar.applicationFilter.length() > 0)) {
			try
			{
				// first token is the prefix, the rest is the filter expression
				String[] parts = ar.applicationFilter.split(StringDecoder.decode(""));
				// A filter with a single token sets neither the prefix nor the matcher, so
				// matchesFilter then lets everything through.
				if (parts.length > 1)
				{
					ar.applicationPrefix = parts[0];
					// The expression is everything after the first token, trimmed, so extra
					// spacing before it is dropped.
					String expr = ar.applicationFilter.substring(parts[0].length());
					expr = expr.trim();
					ar.filterMatcher = RouteTemplate.cached(expr);
				}
			}
			catch (Throwable e)
			{
				// Any failure while building the filter is logged and loading goes on. If the
				// prefix was already set, filterMatcher stays null and matchesFilter still returns
				// true.
				FileLogger.log(4, StringDecoder.decode("") + ar.applicationFilter);
			}
		}
		// compile must come last, because it reads the pattern and text fields set above.
		ar.compile();
		
		return ar;
	}
	
	public ArrayList<String> getLines()
	{
		// Returns the live list, so changes made by callers change this rule and what toProperties
		// writes.
		return lines;
	}
	
	public static AlertRule create(int counter, String name)
	{
		// Builds a default rule with wildcard patterns, fresh UUIDs and fifteen empty lines. The
		// matchers are created directly as wildcards instead of through compile, so the rule can
		// be matched at once.
		AlertRule ar = new AlertRule();
		ar.ackKey = (MessageFormatter.agentHostPlaceholder + StringDecoder.decode("") + MessageFormatter.sourcePlaceholder + StringDecoder.decode("") + MessageFormatter.applicationPlaceholder + StringDecoder.decode("") + MessageFormatter.groupPlaceholder + StringDecoder.decode("") + MessageFormatter.objectPlaceholder + StringDecoder.decode("") + "<*>");
		ar.autoAction = "";
		ar.autoActionNode = "";
		ar.autoActionTimeout = 120;
		ar.opAction = "";
		ar.applicationPattern = "<*>";
		ar.conditionId = UUID.randomUUID().toString();
		ar.description = (StringDecoder.decode("") + counter);
		ar.helpText = "";
		ar.helpTextId = UUID.randomUUID().toString();
		ar.actionType = "";
		ar.typeMatcher = new RouteTemplate("<*>");
		ar.objectMatcher = new RouteTemplate("<*>");
		ar.primaryExtra = "<*>";
		ar.secondaryExtra = (MessageFormatter.agentHostPlaceholder + StringDecoder.decode("") + MessageFormatter.sourcePlaceholder + StringDecoder.decode("") + MessageFormatter.applicationPlaceholder + StringDecoder.decode("") + MessageFormatter.groupPlaceholder + StringDecoder.decode("") + MessageFormatter.objectPlaceholder + StringDecoder.decode("") + MessageFormatter.severityPlaceholder);
		ar.nodePattern = "<*>";
		ar.objectPattern = "<*>";
		ar.ruleName = name;
		ar.setApplication = "";
		ar.extraValue = "";
		ar.setNode = "";
		ar.setObject = "";
		// Unlike fromProperties, which uses null for "no override", the overrides here are "".
		// toProperties writes them out as "" all the same.
		ar.setSeverity = "";
		ar.setText = "";
		ar.severityPattern = "<*>";
		ar.text = "";
		ar.suppressSeconds = 0;
		ar.suppressCount = 0;
		ar.negation = true;
		ar.initLines();
		
		return ar;
	}
	
	public String stripBrackets(String curVal)
	{
		// Each test works on the result of the one before, so at most two characters are removed
		// from the start and two from the end, one per matching test.
		if (curVal.startsWith(StringDecoder.decode(""))) {
			curVal = curVal.substring(1);
		}
		if (curVal.startsWith(StringDecoder.decode(""))) {
			curVal = curVal.substring(1);
		}
		if (curVal.endsWith(">")) {
			curVal = curVal.substring(0, curVal.length() - 1);
		}
		if (curVal.endsWith(StringDecoder.decode(""))) {
			curVal = curVal.substring(0, curVal.length() - 1);
		}
		return curVal;
	}
	
	public boolean matches(String type, String extra)
	{
		boolean matches = false;
		// typeMatcher is tested against extra and objectMatcher against type, and both must match.
		if ((typeMatcher.matches(extra)) && (objectMatcher.matches(type))) {
			matches = true;
		}
		return matches;
	}
	
	public Map getObjects()
	{
		// Returns objectMatcher's group map itself. hasObjects checks whether this map is
		// non-empty.
		return objectMatcher.getGroups();
	}
	
	public void compile()
		throws FeedException
	{
		// builds the combined pattern from node, extra, application, object and severity
		StringBuffer groupPattern = new StringBuffer();
		try
		{
			// A field that holds '|' but no '[' is wrapped in the decoded delimiters before being
			// joined. Other values, including bracketed ones, are joined as they are. The five
			// fields are always joined in the same order: node, primaryExtra, application, object,
			// severity.
			if ((nodePattern.indexOf('|') != -1) && (nodePattern.indexOf('[') == -1)) {
				groupPattern.append(StringDecoder.decode("")).append(nodePattern).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			} else {
				groupPattern.append(nodePattern).append(StringDecoder.decode(""));
			}
			if ((primaryExtra.indexOf('|') != -1) && (primaryExtra.indexOf('[') == -1)) {
				groupPattern.append(StringDecoder.decode("")).append(primaryExtra).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			} else {
				groupPattern.append(primaryExtra).append(StringDecoder.decode(""));
			}
			if ((applicationPattern.indexOf('|') != -1) && (applicationPattern.indexOf('[') == -1)) {
				groupPattern.append(StringDecoder.decode("")).append(applicationPattern).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			} else {
				groupPattern.append(applicationPattern).append(StringDecoder.decode(""));
			}
			if ((objectPattern.indexOf('|') != -1) && (objectPattern.indexOf('[') == -1)) {
				groupPattern.append(StringDecoder.decode("")).append(objectPattern).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			} else {
				groupPattern.append(objectPattern).append(StringDecoder.decode(""));
			}
			if ((severityPattern.indexOf('|') != -1) && (severityPattern.indexOf('[') == -1)) {
				groupPattern.append(StringDecoder.decode("")).append(severityPattern).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			} else {
				groupPattern.append(severityPattern).append(StringDecoder.decode(""));
			}
			// If the joined pattern equals the decoded string, typeMatcher becomes the wildcard
			// instead of a compiled empty pattern.
			if (groupPattern.toString().equals(StringDecoder.decode(""))) {
				typeMatcher = RouteTemplate.cached("<*>");
			} else {
				typeMatcher = RouteTemplate.cached(groupPattern.toString());
			}
			// text is compiled on its own, so a bad text pattern fails here even when the group
			// pattern compiled.
			objectMatcher = RouteTemplate.cached(text);
		}
		catch (FeedException e)
		{
			// Logs the rule name, description and text at level 2, then rethrows so that
			// fromProperties fails for this rule.
			FileLogger.log(2, StringDecoder.decode("") + ruleName + StringDecoder.decode("") + description + StringDecoder.decode("") + text);
			throw e;
		}
	}
}
