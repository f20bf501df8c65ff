/*
 * Holds the settings of one configurable action: label, icon, command and its call type, timeout,
 * description, help text, optional parameters and two flags. The settings move between three
 * forms. The Properties constructor reads them from a Properties table, and toProperties writes
 * them back under the same key names. handle writes them to an encrypted stream, and request reads
 * them back in the same order. createDefault and clone both produce a new instance with fresh
 * random identifiers and a label that ends in the current time in milliseconds.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.log.FileLogger;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import unnamed.StringDecoder;

public class ActionSettings implements Handler
{
    /**
     * The static key strings are the Properties names that both the Properties constructor and
     * toProperties use, so a key changed here changes both the writing side and the reading side.
     */
    public static String labelKey = "LABEL" ;


    public String label = null ;

    public static String iconKey = "ICON" ;

    public String icon = null ;

    public static String descriptionKey = "DESCRIPTION" ;

    public String description = null ;

    public static String optionalParamsKey = "OPTIONAL_PARAMETERS" ;

    public String optionalParams = null ;

    public static String optionalKey = "OPTIONAL_P" ;

    public static String serverActionKey = "SERVER_ACTION" ;

    /**
     * In the Properties form this flag is stored under optionalKey as one of two StringDecoder
     * strings. It is read back as true only when the stored text equals the string tested in the
     * constructor, ignoring case.
     */
    public boolean optionalFlag = false;

    public boolean serverActionFlag = false ;

    public static String helpTextKey = "HELPTEXT" ;

    public String helpText = null ;

/**
	callType defaults to EXEC.
*/
    public static String callTypeKey = "CALLTYPE" ;

    public String callType = null ;

    public static String callKey = "CALL" ;

    public String call = null ;

    public static String timeoutKey = "TIMEOUT" ;

    /**
     * The constructor keeps this 120 when the timeout entry is missing or is not an integer. The
     * stream form carries it as a raw int, not as text.
     */
    public int timeout = 120 ;

    /**
     * sessionId is stored in Properties under this name.
     */
    public static String idKey = "" ;

    /**
     * The Properties constructor replaces this with a new random UUID when the stored value is
     * missing or has length zero.
     */
    public String sessionId = null ;

    public static String helpTextIdKey = "HELPTEXT_ID" ;

    public String helpTextId = null ;


    /**
     * Fills in every field through the private constructor: new random UUIDs for sessionId and
     * helpTextId, a label ending in System.currentTimeMillis(), call type EXEC, timeout 120, and
     * false for both flags.
     */
    static public ActionSettings createDefault()
    {
        ActionSettings as = new ActionSettings();
        as.sessionId = UUID.randomUUID().toString();
        as.helpTextId = UUID.randomUUID().toString();
        as.label = StringDecoder.decode("") + System.currentTimeMillis();
        as.optionalFlag = false;
        as.call = "";
        as.callType = "EXEC";
        as.timeout = 120;
        as.description = "";
        as.helpText = "";
        as.icon = "";
        as.optionalParams = "";
        as.serverActionFlag = false;
        return as;
    }

    /**
     * Leaves all fields at their declared values. Because it is private, only code in this class
     * can call it, and createDefault sets the fields afterwards.
     */
    private ActionSettings()
    {
    }

    /**
     * Copies by way of Properties: it takes a snapshot with toProperties, overrides the
     * identifiers and the label, and builds the copy with the Properties constructor. For example,
     * a label "Backup" becomes "Backup", then a decoded separator, then the current milliseconds.
     * Every other field keeps its value, and the two identifiers are always new.
     */
    @Override
    public ActionSettings clone()
    {
        Properties prop = toProperties();
        // Properties(Properties) makes an empty table that uses the snapshot as its defaults. The
        // setProperty calls below go into the new layer, and getProperty still falls back to the
        // snapshot for keys that are not set.
        prop = new Properties(prop); // clone it so we can change the newly created properties

        // assign new unique identifiers
        prop.setProperty(idKey, UUID.randomUUID().toString());
        prop.setProperty(helpTextIdKey, UUID.randomUUID().toString());

        // set label based on orig label
        String newLabel = label + StringDecoder.decode("") + System.currentTimeMillis();
        // Without this new label, the copy could not be told apart from the original by label.
        prop.setProperty(labelKey, newLabel);

        // set all the rest of the properties
        prop.setProperty(callKey, call);
        prop.setProperty(callTypeKey, callType);
        // The timeout is stored as decimal text so that the constructor's Integer.parseInt can
        // read it back; for example, 300 becomes "300".
        prop.setProperty(timeoutKey, timeout + "");
        prop.setProperty(descriptionKey, description);

        prop.setProperty(helpTextKey, helpText);

        prop.setProperty(iconKey, icon);
        // Each flag is turned into one of two StringDecoder strings, which the constructor then
        // compares case-insensitively to rebuild the boolean.
        if (optionalFlag)
            prop.setProperty(optionalKey, StringDecoder.decode(""));
        else
            prop.setProperty(optionalKey, StringDecoder.decode(""));

        prop.setProperty(optionalParamsKey, optionalParams);

        if (serverActionFlag)
            prop.setProperty(serverActionKey, StringDecoder.decode(""));
        else
            prop.setProperty(serverActionKey, StringDecoder.decode(""));

        // Building through the Properties constructor means a copy goes through the same defaults
        // and parsing as settings loaded from Properties.
        ActionSettings newAction = new ActionSettings(prop);
        return newAction;
    }

    /**
     * Reads each field from the table, with a default when its entry is missing: EXEC for the call
     * type, and the empty string for call, description, optionalParams and helpText. Missing or
     * empty identifiers are replaced with random UUIDs.
     */
    public ActionSettings(Properties myProperties)
    {
        this.sessionId = myProperties.getProperty(idKey);
        if (sessionId == null || sessionId.length() == 0)
            sessionId = UUID.randomUUID().toString();

        // The label is read before the timeout so that the parse-failure log message below can
        // include it.
        label = myProperties.getProperty(labelKey, StringDecoder.decode(""));

        callType = myProperties.getProperty(callTypeKey, "EXEC");
        call = myProperties.getProperty(callKey, "");

        String timStr = null;
        // The timeout is parsed only when the entry exists; otherwise the field keeps its declared
        // 120.
        if ((timStr = myProperties.getProperty(timeoutKey)) != null)
        {
            try
            {
                timeout = Integer.parseInt(timStr);
            }
            catch (NumberFormatException nfe)
            {
                // A non-numeric value such as "2m" is logged at level 5 together with the label,
                // and the timeout stays 120.
                FileLogger.log(5, StringDecoder.decode("") + label);
            }
        }

        icon = myProperties.getProperty(iconKey, StringDecoder.decode(""));
        description = myProperties.getProperty(descriptionKey, "");

        optionalParams = myProperties.getProperty(optionalParamsKey, "");
        // A missing optional entry falls back to a decoded default before the comparison. The flag
        // becomes true only on a case-insensitive match; otherwise it stays false.
        String optStr = myProperties.getProperty(optionalKey, StringDecoder.decode(""));
        if (optStr != null && optStr.equalsIgnoreCase(StringDecoder.decode("")))
            optionalFlag = true;
        // The server-action entry is read with no default, so a missing key leaves
        // serverActionFlag false.
        optStr = myProperties.getProperty(serverActionKey);
        if (optStr != null && optStr.equalsIgnoreCase(StringDecoder.decode("")))
            serverActionFlag = true;

        helpText = myProperties.getProperty(helpTextKey, "");
        // This gets the same regeneration rule as sessionId: null or zero length gives a new
        // random UUID.
        helpTextId = myProperties.getProperty(helpTextIdKey);
        if (helpTextId == null || helpTextId.length() == 0)
            helpTextId = UUID.randomUUID().toString();
    }

    /**
     * Mirrors the Properties constructor key for key, so its output can be passed back in. put is
     * Hashtable.put, which throws NullPointerException on a null value, so every string field must
     * be non-null here.
     */
    public Properties toProperties()
    {
        Properties prop = new Properties();
        prop.put(callKey, call);
        prop.put(callTypeKey, callType);
        prop.put(timeoutKey, timeout + "");
        prop.put(descriptionKey, description);
        prop.put(helpTextKey, helpText);
        prop.put(helpTextIdKey, helpTextId);
        prop.put(iconKey, icon);
        prop.put(idKey, sessionId);
        prop.put(labelKey, label);

        // The same two-string encoding that clone uses, so all Properties writers agree.
        if (optionalFlag)
            prop.put(optionalKey, StringDecoder.decode(""));
        else
            prop.put(optionalKey, StringDecoder.decode(""));
        prop.put(optionalParamsKey, optionalParams);

        if (serverActionFlag)
            prop.put(serverActionKey, StringDecoder.decode(""));
        else
            prop.put(serverActionKey, StringDecoder.decode(""));

        return prop;
    }
    
    /**
     * Writes the fields in a fixed order: strings encrypted, timeout with writeInt, and the flags
     * with writeBoolean. request reads them in exactly this order and with the same types, so a
     * change to one method must be made in the other.
     */
    public void handle(EncryptedOutputStream os)
    throws IOException
    {
        os.writeEncryptedString(call);
        os.writeEncryptedString(callType);
        os.writeInt(timeout);
        os.writeEncryptedString(description);        
        os.writeEncryptedString(helpText);
        os.writeEncryptedString(helpTextId);
        os.writeEncryptedString(icon);
        os.writeEncryptedString(sessionId);
        os.writeEncryptedString(label);
        os.writeBoolean(optionalFlag);
        os.writeEncryptedString(optionalParams);
        os.writeBoolean(serverActionFlag);
	}

    /**
     * Overwrites every field of this instance from the stream, in the order handle wrote them.
     * Reading stops with the IOException if the stream fails part way, and fields read before the
     * failure stay changed.
     */
    public Object request(EncryptedInputStream is)
    throws IOException
    {
        call = is.readEncryptedString();
        callType = is.readEncryptedString();
        timeout = is.readInt();
        description = is.readEncryptedString();        
        helpText = is.readEncryptedString();
        helpTextId = is.readEncryptedString();
        icon = is.readEncryptedString();
        sessionId = is.readEncryptedString();
        label = is.readEncryptedString();
        optionalFlag = is.readBoolean();
        optionalParams = is.readEncryptedString();
        serverActionFlag = is.readBoolean();

        // Always null; the result is the updated fields of this instance.
        return null;
    }
    
    

}
