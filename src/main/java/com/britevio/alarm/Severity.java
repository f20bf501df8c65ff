/*
 * Maps between integer severity levels and their names in both directions. There are six base
 * levels, from unknown 0 to critical 5, and six flagged variants from -6 to -1, each equal to its
 * base level minus 6. For example, critical 5 maps to criticalFlag -1 and unknown 0 maps to
 * unknownFlag -6. parseLevel turns a name into a level, and levelToName turns a level into a name.
 * Both are static and keep no state.
 */
package com.britevio.alarm;

import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

/**
 * This class handles the mapping of between severity levels and the
 * string representations thereof.
 */
public class Severity
{
/**
	Constant for unknown severity.
*/
    public static final int unknownLevel    = 0 ;

    /**
     * These name constants are the strings parseLevel matches, ignoring case.
     */
    public static final String unknownName  = "unknown" ;

/**
	Constant for normal severity.
*/
    public static final int normalLevel     = 1 ;

    public static final String normalName   = "normal" ;

/**
	Constant for warning severity.
*/
    public static final int warningLevel    = 2 ;

    public static final String warningName  = "warning" ;

/**
	Constant for minor severity.
*/
    public static final int minorLevel      = 3 ;

    public static final String minorName    = "minor" ;

/**
	Constant for major severity.
*/
    public static final int majorLevel      = 4 ;

    public static final String majorName    = "major" ;

/**
	Constant for critical severity.
*/
    public static final int criticalLevel   = 5 ;

    public static final String criticalName = "critical" ;

    /**
    Flagged variants of the severities above.
    */

    public static final int unknownFlagLevel    = -6 ;

    /**
     * Flagged names are the base names with "_f" appended; parseLevel matches them just as exactly
     * as the base names.
     */
    public static final String unknownFlagName  = "unknown_f" ;

    public static final int normalFlagLevel     = -5 ;

    public static final String normalFlagName   = "normal_f" ;

    public static final int warningFlagLevel    = -4 ;

    public static final String warningFlagName  = "warning_f" ;

    public static final int minorFlagLevel      = -3 ;

    public static final String minorFlagName    = "minor_f" ;

    public static final int majorFlagLevel      = -2 ;

    public static final String majorFlagName    = "major_f" ;

    public static final int criticalFlagLevel   = -1 ;

    public static final String criticalFlagName = "critical_f" ;


/**
	Convert the textual representation of a severity to the integer severity level.<br>
    @param name - The string representation of a severity (case insensitive).<br>
    @return The integer severity level<br>
*/
    public static int parseLevel(String name)
    {
        // Starting at unknownLevel means that null, an unmatched name and "unknown" itself all
        // return 0.
        int level = unknownLevel ;
        // A null name skips the matching and the logging and returns 0.
        if (name != null)
        {
            // The names are all distinct, so the order of the checks does not change the result.
            // For example, "MAJOR" gives 4 and "Major_F" gives -2.
            if (name.equalsIgnoreCase(criticalName))
                level = criticalLevel ;
            else
                if (name.equalsIgnoreCase(majorName))
                    level = majorLevel ;
                else
                    if (name.equalsIgnoreCase(minorName))
                        level = minorLevel ;
                    else
                        if (name.equalsIgnoreCase(warningName))
                            level = warningLevel ;
                        else
                            if (name.equalsIgnoreCase(normalName))
                                level = normalLevel ;
                            else
                                if (name.equalsIgnoreCase(unknownName))
                                    level = unknownLevel ;

                                else
                                    if (name.equalsIgnoreCase(criticalFlagName))
                                        level = criticalFlagLevel ;
                                    else
                                        if (name.equalsIgnoreCase(majorFlagName))
                                            level = majorFlagLevel ;
                                        else
                                            if (name.equalsIgnoreCase(minorFlagName))
                                                level = minorFlagLevel ;
                                            else
                                                if (name.equalsIgnoreCase(warningFlagName))
                                                    level = warningFlagLevel ;
                                                else
                                                    if (name.equalsIgnoreCase(normalFlagName))
                                                        level = normalFlagLevel ;
                                                    else
                                                        if (name.equalsIgnoreCase(unknownFlagName))
                                                            level = unknownFlagLevel ;
                                                        else
                                                        	FileLogger.log(3, StringDecoder.decode("") + name + StringDecoder.decode("")) ;
        }
        // Any name not in the twelve constants, such as "severe", is logged at level 3 and returns
        // 0.
        return level ;
    }

/**
	Convert the integer severity level into its text.<br>
    @param severityLevel -The integer severity level.<br>
*/
    public static String levelToName(int severityLevel)
    {
        // This starting value is returned for any level that no case matches, such as 6 or -7,
        // because the switch has no default branch.
        String name = "" ;
        // The case labels are allowed because the level fields are static final with constant
        // initializers, which makes them compile-time constants.
        switch (severityLevel)
        {
            // Each base level from 5 down to 0 sets the name written in its own case.
            case criticalLevel:
                name = "" ;
                break ;
            case majorLevel:
                name = "" ;
                break ;
            case minorLevel:
                name = "" ;
                break ;
            case warningLevel:
                name = "" ;
                break ;
            case normalLevel:
                name = "" ;
                break ;
            case unknownLevel:
                name = "" ;
                break ;

            // The flagged levels from -1 down to -6 each set their own name, in the same order as
            // the base cases above.
            case criticalFlagLevel:
                name = "" ;
                break ;
            case majorFlagLevel:
                name = "" ;
                break ;
            case minorFlagLevel:
                name = "" ;
                break ;
            case warningFlagLevel:
                name = "" ;
                break ;
            case normalFlagLevel:
                name = "" ;
                break ;
            case unknownFlagLevel:
                name = "" ;
                break ;
        }
        // Only the twelve levels from -6 to 5 reach a case, so every other value returns the
        // initial name.
        return name ;
    }

}
