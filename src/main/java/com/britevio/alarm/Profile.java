/*
 * Describes a monitored profile: how its command is run (mode, command, interval), its suppression
 * settings, and its ConditionSet, on top of the schedule state inherited from SchedulePolicy.
 * fromProperties requires NAME and accepts only the modes EXEC, JAVA, FILE, NAGIN or an empty one.
 * It parses the interval and suppression time with PolicyXmlReader.parseDuration and builds the
 * ConditionSet last, handing it the profile id and suppression values. toProperties writes the
 * fields back. copyWithNewIds round-trips a profile through toProperties and fromProperties with a
 * new name and new condition ids. getCommand and getCommandArgs split command into the program and
 * its arguments.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.UUID;

import unnamed.StringDecoder;

/**
* A profile read from and written back to Properties, together
* with its set of conditions. New profiles are of type CUSTOM.
*/
public class Profile extends SchedulePolicy
{

    /**
    * seconds parsed from the interval
    */
    public int timeout;
    public String command;

    /**
    * natural language description
    */
    public String description;

    /**
    * interval between runs
    */
    public String duration;

    /**
    * profile's unique identifier
    */
    public String profileId;

    /**
    * profile_type
    */
    public String type;

    /**
    * which suppression time to use
    */
    public int suppTime;
    /**
     * Parsed from SUPP_COUNT; falls back to 0 when that text is not an integer.
     */
    public int suppCount;

    /**
    * policy file the profile was read from
    */
    public String profileName;

    /**
    * how to call command: EXEC, JAVA, FILE or NAGIN
    */
    public String mode;

    /**
    * config version
    */
    public String version;

    /**
     * Used when POLICY_VERSION is absent from the Properties.
     */
    public String policyVersion = "1.0";

    public ConditionSet conditions;

    /**
     * Property keys and fallback values; NONE is the getProperty default for optional keys.
     */
    public static  String DESCRIPTION_KEY = "DESCRIPTION",
            NAME_KEY = "NAME",
            DEFAULT = "",
            NONE = "",
            SUPP_TIME_KEY = "SUPP_TIME",
            SUPP_COUNT_KEY = "SUPP_COUNT",
            POLICY_VERSION_KEY = "POLICY_VERSION";

    public Profile()
    {
        profileId = null;
        profileName = null;
        type = "CUSTOM";
        description = null;
        mode = "";
        command = "";
        // 300 stays in place only when a profile is not loaded through fromProperties.
        timeout = 300;
        duration = null;
        suppTime = 0;
        suppCount = 0;
        conditions = null;
        version = null;
    }

    public  static Profile fromProperties(String policyFile, Properties props,
        Properties conditionProps, ArrayList ruleprops)
        throws FatalException
    {
        Profile ret;
        String flag;
        ret = new Profile();
        ret.profileId=props.getProperty(NAME_KEY);
        // NAME is the one key whose absence is fatal.
        if(ret.profileId==null)
            throw new FatalException(StringDecoder.decode(""));
        ret.description = props.getProperty(DESCRIPTION_KEY, NONE);
        ret.policyVersion = props.getProperty(POLICY_VERSION_KEY, "1.0");
        ret.type = props.getProperty("", DEFAULT);
        ret.profileName = policyFile;
        // The flag and schedule keys are inherited from SchedulePolicy; the new flag is cleared
        // only when the value matches case-insensitively, and otherwise it is left unchanged.
        flag = props.getProperty(notNewKey);
        if(flag != null)
            if(flag.equalsIgnoreCase(StringDecoder.decode("")))
                ret.setNewFlag(false);
        ret.parseSchedule(props.getProperty(disableSchedulePolicyName));
        ret.duration = props.getProperty(PolicySpec.intervalKey, NONE);
        if(ret.duration != null)
            ret.timeout = PolicyXmlReader.parseDuration(ret.duration, true);
        ret.mode = props.getProperty(PolicySpec.callTypeKey, NONE);
        if(ret.mode != null)
        {
            ret.mode = ret.mode.trim();
            // Compared ignoring case after trimming, so " java " is stored as "java". Command is
            // read only for these modes; an empty mode leaves command "", and any other text is
            // fatal.
            if(ret.mode.equalsIgnoreCase("EXEC")
                    || ret.mode.equalsIgnoreCase("JAVA")
                    || ret.mode.equalsIgnoreCase("FILE")
                    || ret.mode.equalsIgnoreCase("NAGIN"))
            {
                ret.command = props.getProperty(PolicySpec.monitorProgramKey, NONE);
                if(ret.command != null)
                    ret.command = ret.command.trim();
            }
            else if(ret.mode.length() != 0)
                throw new FatalException(StringDecoder.decode(""));
        }
        String supp_time_str = props.getProperty(SUPP_TIME_KEY, NONE);
        ret.suppTime = PolicyXmlReader.parseDuration(supp_time_str, false);
        // Negative parse results are clamped to 0.
        if(ret.suppTime < 0)
            ret.suppTime = 0;
        String supp_count_str = props.getProperty(SUPP_COUNT_KEY, NONE);
        try
        {
            // An absent key yields "", which throws NumberFormatException and gives 0.
            ret.suppCount = Integer.parseInt(supp_count_str);
        }
        catch(NumberFormatException e1)
        {
            ret.suppCount = 0;
        }
        ret.version = props.getProperty("VERSION", NONE);
        // Built last so every rule receives the final suppression values and profile id.
        ret.conditions = ConditionSet.fromProperties(conditionProps, ruleprops, ret.profileId, ret.suppTime, ret.suppCount);
        return ret;
    }

    public static Profile createNew()
    {
        Profile ret = new Profile();
        // The id is a prefix followed by the current time in milliseconds, so it depends on the
        // clock.
        ret.profileId = (new StringBuilder(StringDecoder.decode(""))).append(System.currentTimeMillis()).toString();
        ret.profileName = "";
        ret.version = "1";
        ret.conditions = ConditionSet.createNew();
        // The first rule is added directly rather than through createCondition, and conditionIds
        // stays null, so getConditionIds returns null for a new profile.
        ret.conditions.conditions.add(AlertRule.create(1, ret.profileId));
        ret.description = "";
        ret.command = "";
        ret.timeout = 300;
        ret.duration = "";
        ret.mode = "";
        return ret;
    }

    public ConditionSet getConditions()
    {
        return conditions;
    }

    public String[] getCommandArgs()
    {
        int i;
        String args[] = null;
        String tokens[];
        if(!hasCommand())
            return args;
        tokens = command.split(StringDecoder.decode(""));
        // Null when there is no command or the command splits into a single token. Three tokens
        // give an array of the last two.
        if(tokens == null || tokens.length <= 1)
            return args;
        args = new String[tokens.length - 1];
        for(i = 1; i < tokens.length; i++)
            args[i - 1] = tokens[i];

        return args;
    }

    /**
    * Builds a copy of the given profile with a new name and fresh condition ids.
    */
    public Profile copyWithNewIds(Profile oldProfile)
    {
        // oldProfile is copied and this instance is not used.
        Properties profileProps = oldProfile.toProperties();
        // The source Properties become defaults, so keys not overwritten are still found by
        // getProperty in fromProperties.
        Properties newProfileProps = new Properties(profileProps);
        String oldProfileId = newProfileProps.getProperty(NAME_KEY);
        // The new name is the old id, a separator and the current milliseconds; String.valueOf
        // turns a null id into "null".
        newProfileProps.setProperty(NAME_KEY, (new StringBuilder(String.valueOf(oldProfileId))).append(StringDecoder.decode("")).append(System.currentTimeMillis()).toString());
        ConditionSet oldConditions = oldProfile.getConditions();
        Properties oldConditionProps = oldConditions.toProperties();
        Properties newConditionProps = new Properties(oldConditionProps);
        newConditionProps.setProperty(ConditionSet.CONDITION_ID_KEY, UUID.randomUUID().toString());
        ArrayList newAlertProps = new ArrayList(oldConditions.getConditions().size());
        for(int i = 0; i < ((ArrayList)oldConditions.getConditions()).size(); i++)
        {
            AlertRule oldAlert = (AlertRule)((ArrayList)oldConditions.getConditions()).get(i);
            Properties oldAlertProps = oldAlert.toProperties();
            Properties newAlertProps2 = new Properties(oldAlertProps);
            // putAll also copies the entries themselves, so they are present as own entries and
            // not only as defaults.
            newAlertProps2.putAll(oldAlertProps);
            newAlertProps2.setProperty("CONDITION_ID", UUID.randomUUID().toString());
            newAlertProps2.setProperty("HELPTEXT_ID", UUID.randomUUID().toString());
            newAlertProps.add(newAlertProps2);
        }

        // An empty policy file name is passed, so the copy's profileName is "". Rules that fail to
        // rebuild are dropped as in ConditionSet.fromProperties.
        Profile newProfile = Profile.fromProperties("", newProfileProps, newConditionProps, newAlertProps);
        return newProfile;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public  void setNewFlag(boolean f)
    {
        newFlag = f;
    }

    public Properties toProperties()
    {
        // Properties rejects null values, so profileId, description, type and version must be
        // non-null here.
        Properties props = new Properties();
        props.setProperty(NAME_KEY, profileId);
        props.setProperty(POLICY_VERSION_KEY, policyVersion);
        props.setProperty(notNewKey, (new StringBuilder()).append(isNotNew()).toString());
        if(scheduleText != null)
            props.setProperty(disableSchedulePolicyName, getScheduleText());
        props.setProperty(DESCRIPTION_KEY, description);
        props.setProperty("", type);
        props.setProperty("VERSION", version);
        // These null checks also write the defaults back into the fields, so calling toProperties
        // changes the object.
        if(duration == null)
            duration = "0";
        props.setProperty(PolicySpec.intervalKey, duration);
        if(mode == null)
            mode = "";
        props.setProperty(PolicySpec.callTypeKey, mode);
        if(command == null)
            command = "";
        props.setProperty(PolicySpec.monitorProgramKey, command);
        props.setProperty(SUPP_COUNT_KEY, (new StringBuilder()).append(suppCount).toString());
        // Seconds are written as whole minutes plus a suffix; integer division turns 300 into 5
        // and 90 into 1.
        props.setProperty(SUPP_TIME_KEY, (new StringBuilder()).append(suppTime / 60).append(StringDecoder.decode("")).toString());
        return props;
    }

    public boolean hasCommand()
    {
        // A one-character command counts as no command.
        if(command != null && command.length() > 1)
            return true;
        return false;
    }

    public HashSet getConditionIds()
    {
        return conditions.getConditionIds();
    }

    public String getCommand()
    {
        String ret = null;
        String tokens[];
        if(hasCommand())
        {
            // Same split as getCommandArgs; the first token is the program.
            tokens = command.split(StringDecoder.decode(""));
            ret = tokens[0];
        }
        return ret;
    }


}
