/*
 * Holds one monitoring policy's settings and converts them between java.util.Properties and
 * fields. load reads a policy's properties, checks the name, call type and threshold type, and
 * builds its Condition from separate settings data and a threshold list. toProperties writes back
 * the keys load reads, so its output can be passed to load again, which is how mergeWith makes a
 * copy. createDefault fills every field without reading properties. getFilters turns the perfMap
 * text into a map from route templates to target rules on first use and keeps it in filters.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class PolicySpec extends SchedulePolicy
{
    public static final String FILE_TYPE = "FILE";
    public static final String EXTERNAL_TYPE = "EXTERNAL";
    public static final String EXEC_TYPE = "EXEC";
    public static final String JAVA_TYPE = "JAVA";
    public static final String NAGIN_TYPE = "NAGIN";

    public static Pattern keyPattern = Pattern.compile(StringDecoder.decode(""));
    public static Pattern bytePattern = Pattern.compile(StringDecoder.decode(""));
    public static Pattern charPattern = Pattern.compile(StringDecoder.decode(""));

    public static String emptyKey = "";
    public static String nameKey = "NAME";
    public static String labelKey = "";
    public static String descriptionKey = "DESCRIPTION";
    public static String intervalKey = "INTERVAL";
    public static String applicationKey = "APPLICATION";
    public static String monitorProgramKey = "MONPROG";
    public static String typeKey = "TYPE";
    public static String callTypeKey = "CALLTYPE";
    public static String resetKey = "RESET";
    public static String maxThresholdKey = "MAXTHRESHOLD";
    public static String minThresholdKey = "MINTHRESHOLD";
    public static String maxOnlyChangesKey = "MAXONLYCHANGES";
    public static String minOnlyChangesKey = "MINONLYCHANGES";
    public static String policyVersionKey = "POLICY_VERSION";
    public static String perfMapKey = "PERF_MAP";
    public static String perfActiveKey = "PERF_ACTIVE";


    /**
     * Set by load from its source argument; createDefault sets it to an empty path.
     */
    public String sourcePath;

    public String name;
    public String policyVersion = "1.0";
    public String application;

    public String label;
    public String fullName;
    public String mode = "CUSTOM";

    public String type;
    public boolean reset;
    public String perfMap;
    public boolean perfActive;


    public Condition settings;
    public String description;
    public String callType;
    public String monitorProgram;
    /**
     * Derived from interval by load through PolicyXmlReader.parseDuration; otherwise it keeps the
     * constructor's 300.
     */
    public int pollSeconds;
    public String fileVersion;

    public String interval;

    /**
     * Cache for getFilters; it stays null until the first call builds it.
     */
    public Map<RouteTemplate, TargetRule> filters;

    /**
     * Leaves every text field null, polling at 300 seconds and reset on; load or createDefault are
     * expected to fill in the rest.
     */
    public PolicySpec()
    {
        name = null;
        application = null;
        callType = null;
        monitorProgram = null;
        description = null;
        pollSeconds = 300;
        interval = null;
        label = null;
        fullName = null;
        sourcePath = null;
        type = null;
        reset = true;
        settings = null;
        fileVersion = null;
        perfMap = null;
        perfActive = false;
        filters = null;
    }

    public static PolicySpec createDefault()
    {
        PolicySpec s = new PolicySpec();
        // Appending the current time in milliseconds gives specs created at different milliseconds
        // different names.
        s.name = StringDecoder.decode("") + System.currentTimeMillis();
        s.sourcePath = "";

        s.callType = EXEC_TYPE;
        // Uses the MAXTHRESHOLD key text as the type, which is one of the four types load accepts.
        s.type = PolicySpec.maxThresholdKey;
        s.fileVersion = "1";
        s.interval = "";
        s.application = "CUSTOM";
        s.label = "CUSTOM";
        // Unlike load, the condition here gets no threshold data from properties.
        s.settings = Condition.createDefault();
        s.description = "";
        s.monitorProgram = "";
        s.fullName = MessageFormatter.agentHostPlaceholder + StringDecoder.decode("") + MessageFormatter.applicationPlaceholder + StringDecoder.decode("") +
                MessageFormatter.objectPlaceholder + StringDecoder.decode("") + MessageFormatter.valuePlaceholder;
        
        s.perfMap = "";
        s.perfActive = false;

        return s;
    }


    public boolean isPerfActive()
    {
        return perfActive;
    }

    public static PolicySpec load(String source,
                                  Properties p,
                                  Properties settingsData,
                                  ArrayList thresholdData)
            throws FatalException
    {
        PolicySpec s = new PolicySpec();
        s.name = p.getProperty(nameKey);
        
        s.policyVersion = p.getProperty(PolicySpec.policyVersionKey, "");
        
        s.mode = p.getProperty("", "");
        
        s.sourcePath = source;

        // The name is required; it is checked only after version, mode and source have already
        // been read.
        if (s.name == null)
            throw new FatalException(StringDecoder.decode(""));

        s.description = p.getProperty(descriptionKey, "");

        s.interval = p.getProperty(intervalKey);
        // The interval text is kept as written, and its parsed seconds are stored separately in
        // pollSeconds.
        s.pollSeconds = PolicyXmlReader.parseDuration(s.interval,true);

        // Only a value matching the decoded text, ignoring case, disables the policy; a missing or
        // different value leaves the inherited enabled state.
        String enabledStr = p.getProperty(PolicySpec.enabledPolicyName);
        if (enabledStr != null)
            if (enabledStr.equalsIgnoreCase(StringDecoder.decode("")))
                s.setEnabled(false);
        s.setFilterText(p.getProperty(PolicySpec.filtersKey));

        s.label = p.getProperty(labelKey, "");
        s.application = p.getProperty(applicationKey, "");
        s.fullName = p.getProperty(emptyKey, "");
        s.callType = p.getProperty(callTypeKey, "").trim();
        // EXEC, JAVA and FILE calls need a monitor program, read and trimmed here. EXTERNAL calls
        // get an empty one, and any other call type, including a blank one, is rejected.
        if (s.callType.equalsIgnoreCase(EXEC_TYPE) ||
            s.callType.equalsIgnoreCase(JAVA_TYPE) ||
            s.callType.equalsIgnoreCase(FILE_TYPE))        
            s.monitorProgram = p.getProperty(monitorProgramKey).trim();
        else if (s.callType.equalsIgnoreCase(EXTERNAL_TYPE))
            s.monitorProgram = "";
        else
            throw new FatalException(StringDecoder.decode(""));
        s.type = p.getProperty(typeKey);

        // The type must match one of the four threshold key texts exactly, with case counted; a
        // missing TYPE is rejected too.
        if (s.type == null ||
            !(s.type.equals(maxThresholdKey) ||
              s.type.equals(minThresholdKey) ||
              s.type.equals(maxOnlyChangesKey) ||
              s.type.equals(minOnlyChangesKey)))
            throw new FatalException(StringDecoder.decode(""));

        // RESET defaults to YES, so reset stays true unless the upper-cased value equals the
        // decoded text.
        if (p.getProperty(resetKey, "YES").toUpperCase().equals(StringDecoder.decode("")))
            s.reset = false;

        s.fileVersion = p.getProperty("VERSION", "");

        // The condition is built last because it needs the validated type and the reset flag.
        s.settings = Condition.fromProperties(settingsData, s.type, s.reset, thresholdData);

        s.perfMap = p.getProperty(PolicySpec.perfMapKey,"");
        String perfActive = p.getProperty(perfActiveKey,StringDecoder.decode(""));
        
        try
        {
            // parseBoolean gives true only for "true" in any case; any other text, such as "yes",
            // gives false.
            s.perfActive = Boolean.parseBoolean(perfActive);
        }
        catch (Throwable t)
        {
            s.perfActive = false;
        }

        return s;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    // Builds the filter map from perfMap entries of the form key=pattern.
    public Map<RouteTemplate, TargetRule> getFilters()
    {
        // Built once; later changes to perfMap are not reflected until filters is set back to
        // null.
        if (filters == null)
        {
            filters = new HashMap<RouteTemplate, TargetRule>();

            if (perfMap.length() > 0)
            {
                // For example, an entry "cpu=host.*" becomes a TargetRule keyed "cpu" mapped from
                // the template "host.*".
                String[] fpe = perfMap.split(StringDecoder.decode(""));
                for (int i = 0; i < fpe.length; i++)
                {
                    try
                    {                
                        
                        int equalsPos = fpe[i].indexOf('=');
                        // Entries without '=' are skipped, and any entry that throws is dropped by
                        // the catch below without stopping the loop.
                        if (equalsPos == -1) continue;

                        String key = new String(fpe[i].substring(0, equalsPos));
                        TargetRule fi = new TargetRule(key );
                        RouteTemplate p = RouteTemplate.cached(new String(fpe[i].substring(equalsPos + 1)));
                        ((Map) filters).put(p, fi);
                    }
                    catch (Throwable t)
                    {
                    }                
                }
            }
        }
        return (filters);
    }

    public Condition getSettings()
    {
        return settings;
    }

    /**
     * Each value written must be non-null, because Properties rejects null values with
     * NullPointerException; a spec from createDefault sets all of them.
     */
    public Properties toProperties()
    {
        Properties p = new Properties();
        p.setProperty(nameKey, name);
        p.setProperty(policyVersionKey, policyVersion);
        // Written as "true" or "false", taken from the inherited enabled state.
        p.setProperty(enabledPolicyName, "" + isEnabled());
        // Filters are written only when filter text has been set.
        if (filterText != null)
            p.setProperty(filtersKey, getFilterText());
        p.setProperty(descriptionKey, description);
        p.setProperty(labelKey, label);
        p.setProperty(applicationKey, application);
        p.setProperty(intervalKey, interval);
        p.setProperty(typeKey, type);
        if (reset)
            p.setProperty(resetKey, "YES");
        else
            p.setProperty(resetKey, StringDecoder.decode(""));
        p.setProperty(emptyKey, fullName);
        p.setProperty(callTypeKey, callType);
        p.setProperty(monitorProgramKey, monitorProgram);
        p.setProperty("", mode);
        p.setProperty("VERSION", fileVersion);
        p.setProperty(PolicySpec.perfMapKey, perfMap);
        // Written as "true" or "false", the same text load parses back.
        p.setProperty(PolicySpec.perfActiveKey,  (new StringBuilder()).append(perfActive).toString());
        return (p);
    }

    // Creates a copy of the given spec under a new name, giving its condition and thresholds fresh ids.
    public PolicySpec mergeWith(PolicySpec s) {
    	    	
    	Properties p = s.toProperties();
    	Properties m = new Properties(p);
    	
    	String nameValue = m.getProperty(nameKey);
    	// Appends a decoded separator and the current milliseconds, so the copy's name differs
    	// from the source's.
    	m.setProperty(nameKey,nameValue + StringDecoder.decode("") + System.currentTimeMillis());
    	
    	Properties settings = s.getSettings().toProperties();
    	Properties settingsM = new Properties(settings);
    	
    	// The new condition id keeps the copy's condition distinct from the source's.
    	settingsM.setProperty("CONDITION_ID", UUID.randomUUID().toString());
    	
        ArrayList rules = s.getSettings().getThresholds();
        
        ArrayList mergedRules = new ArrayList(rules.size());
        
        for (int i = 0; i < rules.size(); i++) {
        	ThresholdRule rule = (ThresholdRule) rules.get(i);
        	Properties ruleP = rule.toProperties();
        	Properties ruleM = new Properties(ruleP);
        	// The constructor only makes ruleP the defaults; putAll also copies the entries
        	// themselves, so they are seen by get and keySet as well as getProperty.
        	ruleM.putAll(ruleP);
        	ruleM.setProperty("CONDITION_ID", UUID.randomUUID().toString());
        	ruleM.setProperty("HELPTEXT_ID", UUID.randomUUID().toString());
        	mergedRules.add(ruleM);
        }
        
        // Passes the copied properties through the same checks as any loaded policy, so a source
        // spec that fails them makes this throw FatalException.
        return PolicySpec.load("",
                m,
                settingsM,
                mergedRules);
    }
    

    
}
