package com.britevio.log;

import com.britevio.alarm.Constants;

import java.io.File;
import java.io.FileFilter;

/**
 * accepts log files with the FileLogger prefix that are older than MAX_AGE_MILLIS
 */
public class LogFileFilter implements FileFilter {

	/**
	 * 7 days max age
	 */
	public final static long MAX_AGE_MILLIS  = 1000L * 60L * 60L * 24L * 7L;
		
	public LogFileFilter() {
	}
	
	public boolean accept(File pathname) {
		boolean accept = false;
		if (
			pathname.getName().startsWith(FileLogger.getPrefix()) &&
			pathname.getName().endsWith(Constants.logSuffix) && 
			pathname.lastModified() < (System.currentTimeMillis() - MAX_AGE_MILLIS)
		) {
			accept = true;
		}
		return accept;
	}
}
