package com.britevio.alarm;

import java.text.SimpleDateFormat;

/**
 * Shared settings of the alarm, log, export and forwarder code.
 */
public class Constants {

	/** suffix of the daily log files; LogFileFilter purges files ending in it */
	public static final String logSuffix = ".log";

	/** timestamp written in front of each log line */
	public static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** timestamp of records, config stores and stamped values */
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** separator of the segments of a config tree key */
	public static final String pathSeparator = "/";

	/** port of the BOOM server */
	public static int portAgent = 7777;

	public static final String emptyHost = "";
	public static final String emptyTarget = "";
	public static final String emptyInfix = "";

	/** node type of a message folder in the config tree */
	public static final String msgFolder = "MSG";

	/** node type of a package in the config tree */
	public static final String pkgTag = "PKG";
}
