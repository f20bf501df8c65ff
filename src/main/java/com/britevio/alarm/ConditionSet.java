/*
 * Holds an ordered list of AlertRule conditions together with a UUID and a description. An
 * instance is built either empty through createNew or from Properties through fromProperties.
 * fromProperties parses the UUID, builds each rule from its own Properties and collects the ids
 * returned by each rule's expandCombinations into conditionIds. toProperties writes back only the
 * description and UUID, not the rules. Lookups by conditionId scan the list in order and stop at
 * the first match.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;
import com.britevio.errors.FeedException;
import com.britevio.log.FileLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import unnamed.StringDecoder;

/**
* A set of alert conditions with a description and an id.
*/
public class ConditionSet
{
    /**
     * Raw list of AlertRule; stays null after the plain constructor until createNew or
     * fromProperties sets it.
     */
    public ArrayList conditions;
    public String description = null;
    public UUID uuid = null;
    /**
     * Only fromProperties fills this, so it stays null for sets made by createNew.
     */
    public HashSet conditionIds;

    /**
     * Keys shared by fromProperties and toProperties; Profile.copyWithNewIds also overwrites
     * CONDITION_ID_KEY to give a copy a fresh UUID.
     */
    public static final String
        CONDITION_ID_KEY = "CONDITION_ID",
        DESCRIPTION_KEY = "DESCRIPTION";

    public HashSet getConditionIds()
    {
        return conditionIds;
    }


    public static ConditionSet createNew()
    {
        ConditionSet ret = new ConditionSet();
        ret.uuid = UUID.randomUUID();
        ret.description = "";
        ret.conditions = new ArrayList();
        return ret;
    }

    public AlertRule createCondition(String name)
    {
        // The number passed is one past the current count, so a set holding 2 rules creates rule
        // 3.
        AlertRule ret = AlertRule.create(conditions.size() + 1, name);
        conditions.add(ret);
        return ret;
    }

    public AlertRule findCondition(String id)
    {
        Iterator i = conditions.iterator();
        AlertRule rule = null;
        do
        {
            if(!i.hasNext())
                break;
            AlertRule tmp = (AlertRule)i.next();
            if(!tmp.conditionId.equals(id))
                continue;
            rule = tmp;
            break;
        } while(true);
        // Null when no rule's conditionId equals id.
        return rule;
    }

    public void addCondition(AlertRule c)
    {
        conditions.add(c);
    }

    public int indexOfCondition(String id)
    {
        // Stays -1 when the list is null or no rule matches.
        int ret = -1;
        if(conditions != null)
        {
            int i = 0;
            do
            {
                if(i >= conditions.size())
                    break;
                AlertRule tmp = (AlertRule)conditions.get(i);
                if(tmp.conditionId.equals(id))
                {
                    ret = i;
                    break;
                }
                i++;
            } while(true);
        }
        return ret;
    }

    public ArrayList getConditions()
    {
        return conditions;
    }

    public ConditionSet()
    {
        conditions = null;
        conditionIds = null;
    }

    public static ConditionSet fromProperties(Properties props, ArrayList ruleprops, String profileId, int suppTime, int suppCount)
    {
        ConditionSet ret;
        HashSet tmp;
        ret = new ConditionSet();
        try
        {
            // A missing key passes null, and UUID.fromString throws on both null and malformed
            // text; either failure becomes a FatalException.
            ret.uuid = UUID.fromString(props.getProperty(CONDITION_ID_KEY));
        }
        catch(RuntimeException e1)
        {
            throw new FatalException(StringDecoder.decode(""));
        }
        ret.description = props.getProperty(DESCRIPTION_KEY);
        // An absent description becomes empty, so toProperties never receives a null description
        // from here.
        if(ret.description == null)
            ret.description = "";
        ret.conditions = new ArrayList();
        ret.conditionIds = new HashSet();
        for(int i = 0; i < ruleprops.size(); i++)
        {
            Properties tmpProps = (Properties)ruleprops.get(i);
            try
            {
                // A rule that fails with FeedException is logged and left out, so both the list
                // and conditionIds skip it while later rules still load.
                AlertRule tmpRule = AlertRule.fromProperties(tmpProps, profileId, suppTime, suppCount);
                ret.conditions.add(tmpRule);
                tmp = tmpRule.expandCombinations();
                ret.conditionIds.addAll(tmp);

            }
            catch(FeedException e)
            {
                FileLogger.log(1, (new StringBuilder(StringDecoder.decode(""))).append(e.getMessage()).toString());
                FileLogger.log(5, "", e);
            }
        }

        return ret;
    }

    public Properties toProperties()
    {
        Properties props = new Properties();
        props.setProperty(DESCRIPTION_KEY, description);
        // uuid must be set, so this works only on sets from createNew or fromProperties.
        props.setProperty(CONDITION_ID_KEY, uuid.toString());
        return props;
    }

}
