/*
 * Builds display text from a template by replacing placeholder tokens with values taken from an
 * AlarmRecord. Agent, subject, object, severity, node, value, application, group, state, times,
 * level, code and a cleaned copy of the original text are filled in first. For alarms that are
 * also a PropertyBag, custom text slots and key=value pairs follow. The replacements run one after
 * another on the growing string, so a value inserted early can be matched by a later token. Any
 * exception stops the substitution; formatText logs it and returns the text as replaced so far.
 */
package com.britevio.alarm;

import com.britevio.log.FileLogger;

import java.util.Date;

import unnamed.StringDecoder;

/**
 * Only static members; it holds no per-call state besides the placeholder and key constants.
 */
public class MessageFormatter
{

    /**
     * Placeholder tokens take the form <$NAME>. formatText uses some of these constants by name
     * and writes others out as literals, so reassigning a constant only changes the lines that
     * read it.
     */
    public static String msgOrigTextPlaceholder = "<$MSG_ORIG_TEXT>";

    public static String msgNodeIdPlaceholder = "<$MSG_NODE_ID>";

    public static String nodeKey = "";

    public static String msgNodeNamePlaceholder = "<$MSG_NODE_NAME>";

    public static String msgNodePlaceholder = "<$MSG_NODE>";

    public static String subjectPlaceholder = "";

    public static String msgApplPlaceholder = "<$MSG_APPL>" ;

    public static String msgApplKey = "MSG_APPL" ;

    public static String msgObjectPlaceholder = "<$MSG_OBJECT>" ;

    public static String objectPlaceholder = "<$OBJECT>" ;

    public static String objectKey = "" ;

    public static String msgObjectKey = "" ;

    public static String severityPlaceholder = "<$SEVERITY>" ;

    public static String severityKey = "" ;

    public static String groupPlaceholder = "<$GROUP>" ;

    public static String groupKey = "GROUP" ;

    public static String applicationPlaceholder = "<$APPLICATION>" ;

    public static String applicationKey = "APPLICATION" ;

    public static String optionsPlaceholder = "<$OPTIONS>" ;

    public static String thresholdKey = "THRESHOLD" ;

    public static String thresholdPlaceholder = "<$THRESHOLD>" ;

    public static String valuePlaceholder = "<$VALUE>" ;

    public static String valueKey = "" ;

    public static String versionPlaceholder = "<$VERSION>" ;

    public static String versionKey = "" ;

    public static String agentIdPlaceholder = "<$AGENT_ID>" ;

    public static String agentIpPlaceholder = "<$AGENT_IP>" ;

    public static String agentHostPlaceholder = "<$AGENT_HOST>" ;

    public static String agentKey = "" ;

    public static String sourcePlaceholder = "<$SOURCE>" ;

    public static String timeKey = "TIME" ;

    public static String timePlaceholder = "" ;

    public static String policyNameKey = "POLICY_NAME" ;

    public static String policyCallKey = "POLICY_CALL" ;

    /**
    Replaces special values found in text, and returns the formatted text.
    If a replacement fails, the text as replaced up to that point is returned.
    */
    public static String formatText(AlarmRecord alarm, String text)
    {
    	// A null template returns null before the alarm is touched. A non-null template with a
    	// null alarm throws inside the try block, is logged, and comes back unchanged.
    	if (text == null)
    		return text;
    	
        try
        {
            // Appending "" turns a null getter result into the text "null", because String.replace
            // would throw NullPointerException on a null replacement.
            text = text.replace(agentHostPlaceholder, alarm.getAgentHost() + "");
            text = text.replace(subjectPlaceholder, alarm.getSubject() + "");
            text = text.replace(objectPlaceholder, alarm.getObject() + "");
            // This literal is used instead of severityPlaceholder, so changing that field does not
            // affect this line.
            text = text.replace("<$SEVERITY>", alarm.getSeverity() + "");
            text = text.replace(StringDecoder.decode(""), alarm.getCount() + "");
            text = text.replace("", alarm.getDisplayName() + "");
            text = text.replace(StringDecoder.decode(""), alarm.getNodeId() + "");
            // The double value is concatenated as Java prints it; for example, a value of 42
            // becomes "42.0".
            text = text.replace("<$VALUE>", alarm.getValue() + "");
            text = text.replace(applicationPlaceholder, alarm.getApplication() + "");
            text = text.replace(groupPlaceholder, alarm.getGroup() + "");
            text = text.replace(StringDecoder.decode(""), alarm.getState() + "");
            // Start and end times are first inserted as raw epoch milliseconds, such as
            // 1500000000000.
            text = text.replace("", alarm.getStartTime() + "");
            text = text.replace(StringDecoder.decode(""), alarm.getEndTime() + "");
		    // Here the same times are inserted again, formatted through Constants.timestampFormat
		    // as Date objects and wrapped in decoded text.
		    text = text.replace(StringDecoder.decode(""), StringDecoder.decode("") + Constants.timestampFormat.format(new Date(alarm.getStartTime())) + StringDecoder.decode(""));
		    text = text.replace(StringDecoder.decode(""), StringDecoder.decode("") + Constants.timestampFormat.format(new Date(alarm.getEndTime())) + StringDecoder.decode(""));
            text = text.replace(StringDecoder.decode(""), alarm.getLevel() + "");
            text = text.replace(StringDecoder.decode(""), alarm.getCode() + "");

            // A null original text throws NullPointerException on the next line. The catch below
            // then returns the text with only the earlier replacements applied.
            String orig = alarm.getOriginalText();
            orig = orig.replace(StringDecoder.decode(""), "");
            // Newlines become single spaces so that the original text is placed as one line.
            orig = orig.replace('\n', ' ');
            
            orig = orig.replace(StringDecoder.decode(""), StringDecoder.decode(""));

            // The cleaned original text is inserted last among the fixed fields, so any token it
            // contains is not replaced by the earlier lines.
            text = text.replace(StringDecoder.decode(""), orig);
            String what = null;
            // property bags also fill in their custom text and property values
            if (alarm instanceof PropertyBag && text.contains(""))
            {
                // Custom slots are filled only for alarms that also implement PropertyBag and pass
                // the contains check.
                PropertyBag bag = (PropertyBag)alarm;

                // Slot 17 is replaced only when it is non-null. Slots 1 to 15 are always replaced,
                // and a null slot becomes the text "null".
                if ((what = bag.getText17()) != null)
                    text = text.replace(StringDecoder.decode(""), what);


                what = bag.getText1();
                text = text.replace(StringDecoder.decode(""), what + "");
                // Each slot is also treated as a possible key=value pair, so a slot holding
                // "host=db1" rewrites the token built from "host" as well as the slot's own token.
                text = replaceKeyValue(text, what);

                what = bag.getText2();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText3();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText4();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText5();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText6();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText7();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText8();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText9();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText10();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText11();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText12();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText13();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText14();
                text = text.replace(StringDecoder.decode(""), what + "");
                text = replaceKeyValue(text, what);

                what = bag.getText15();
                text = text.replace(StringDecoder.decode(""), what + "");
                // Slot 15 is the last one handled; slot 16 is never read here.
                text = replaceKeyValue(text, what);
            }
        }
        catch (Throwable t)
        {
            // The failure is logged at level 3 with the text as replaced so far and the throwable.
            FileLogger.log(3, StringDecoder.decode("") + text, t);
        }
        // On failure this returns the partially replaced text, not the original template.
        return text;
    }

    /**
    Replaces the key part of a key=value pair found in text with the part from the '=' on.
    */
    private static String replaceKeyValue(String text, String keyValue)
    {
        // Returns the text unchanged when keyValue is null (the thrown exception is caught and
        // ignored) or when it contains no '='.
        try
        {
            int eq = -1;
            // The split happens at the first '=', so "a=b=c" gives the key "a".
            if ((eq = keyValue.indexOf('=')) != -1)
            {
                String key = keyValue.substring(0, eq);
                // substring(eq) keeps the '=' itself; for "host=db1" the value is "=db1", not
                // "db1".
                String value = keyValue.substring(eq);
                // The key is wrapped in the surrounding literals to form the token that is
                // searched for, and every occurrence of that token is replaced.
                text = text.replace("" + key + "", value);
            }
        }
        catch (Throwable t)
        {
            // do nothing
        }
        // The original text is returned unchanged when the split throws.
        return text;
    }
}
