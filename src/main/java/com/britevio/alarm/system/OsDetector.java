/*
 * Classifies the running operating system once, at class load, by matching lower-cased substrings
 * of a system property. osName keeps the raw value, or an empty string when the property is
 * absent. osType becomes the Windows, Unix, unknown or error code. For Unix-like names, variant
 * narrows the result further. The variant codes reuse the numbers 1 and 2 from the type codes, so
 * variant should be compared only with the variant constants.
 */
package com.britevio.alarm.system;

import unnamed.StringDecoder;

public class OsDetector {
	public static final int TYPE_ERROR = -1;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_WINDOWS = 1;
	public static final int TYPE_UNIX = 2;
	
	public static final int TYPE_CLASSIC = 1;
	public static final int TYPE_BSD = 2;
	public static final int TYPE_SOLARIS = 3;
	public static final int TYPE_AIX = 4;
	public static final int TYPE_HPUX = 5;
	
	/**
	 * Stays 0 unless a Unix-like name also matches one of the variant substrings.
	 */
	public static int variant = 0;
	
	// system property value as read, not lower-cased
	public static String osName = "";
	
	public static final int osType;
	static {
		int result = TYPE_UNKNOWN;
		try {
			String name;
			osName = name = System.getProperty(StringDecoder.decode(""));
			if (name == null)
				osName = "";
			// A missing property makes this throw NullPointerException, so osType ends as
			// TYPE_ERROR while osName stays empty.
			name = name.toLowerCase();
			if (name.indexOf(StringDecoder.decode("")) != -1) {
				result = TYPE_WINDOWS;
			} else if (
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1 ||
					name.indexOf(StringDecoder.decode("")) != -1) {
				
				result = TYPE_UNIX;
				// Tests run in order and the first match wins, so a name matching several
				// substrings gets the earliest variant.
				if (name.indexOf(StringDecoder.decode("")) != -1)
					variant = TYPE_CLASSIC;
				else if (name.indexOf(StringDecoder.decode("")) != -1)
					variant = TYPE_BSD;
				else if (name.indexOf(StringDecoder.decode("")) != -1)
					variant = TYPE_HPUX;
				else if (name.indexOf(StringDecoder.decode("")) != -1 ||
						 name.indexOf(StringDecoder.decode("")) != -1 ||
						 name.indexOf(StringDecoder.decode("")) != -1)
					variant = TYPE_SOLARIS;
				else if (name.indexOf(StringDecoder.decode("")) != -1)
					variant = TYPE_AIX;
			}
		} catch (Exception e) {
			result = TYPE_ERROR;
		}
		osType = result;
	} // static initializer
} // OsDetector
