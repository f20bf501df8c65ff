/*
 * Writes log lines from static methods to one append-mode file per day, and to System.out until
 * configure opens a file. configure sets the directory and prefix, opens today's file, swaps the
 * shared stream and deletes old matching files. getStream, which every write passes through,
 * reopens the file when the stream reports an error or when the date-based path no longer matches
 * the open file; this moves output to a new file each day. A message is written only if its level
 * is at most currentLevel, and write failures are swallowed.
 */
package com.britevio.log;

import com.britevio.alarm.Constants;
import com.britevio.a.export.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Static file logger writing to one log file per day, named from the prefix,
 * the current year, month and day and the log suffix.
 * The prefix defines the program context for the log file.
 */
public class FileLogger extends Logger {
		
	/**
	 * Shared by all static methods; configure replaces it and closes the old stream unless it is
	 * System.out.
	 */
	private static PrintStream output = System.out;
	private static String logDirectory = null;
	
	public static String getLogDirectory() {
		return logDirectory;
	}

	private static String prefix = "";
	
	private static void setPrefix(String prefix_) {
		prefix = prefix_;
	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * builds the complete path of a new log file for the current date
	 */
	private static String buildLogFilePath(String pathToUse) {
		// With no directory there is no file path, and callers keep the current stream.
		if (pathToUse == null)
			return null;
		if (!(pathToUse.endsWith(File.separator)))
			pathToUse = pathToUse + File.separator;

		// Calendar.MONTH is zero-based, hence the +1; month index 2 and day 7 give the name prefix
		// + year + "03" + "07" + suffix.
		Calendar currentDateTime = Calendar.getInstance();
		StringBuffer buf = new StringBuffer();
		
		// prefix
		buf.append(prefix);
		
		// year
		buf.append(currentDateTime.get(Calendar.YEAR) + "");

		// month
		buf.append(String.format("%02d", currentDateTime.get(Calendar.MONTH) + 1));

		// day
		buf.append(String.format("%02d", currentDateTime.get(Calendar.DATE)));
		
		// suffix
		buf.append(Constants.logSuffix);
		return pathToUse + buf.toString();
	}

	public static void setOutput(PrintStream output) {
		FileLogger.output = output;
	}

	public static int getCurrentLevel() {
		return currentLevel;
	}
		
	public FileLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}

	/**
	 * A message is printed when its level is at most this value; at 2, levels 1 and 2 print and
	 * level 3 is dropped.
	 */
	public static int currentLevel = 1;
	public static int LEVEL_ERROR  = 1;
	public static int LEVEL_WARN   = 2;
	public static int LEVEL_INFO   = 3;
	/**
	 * Even at 0, messages at level 0 still pass the level test.
	 */
	public static int LEVEL_OFF   = 0;
	
	/**
	 * The path of the open file; getStream compares it with today's path to detect a new day.
	 */
	private static String currentFile = null;

	public static void configure(String directory, String prefix) {		
		// The expanded directory is stored so that reconfiguring from getStream reuses it.
		logDirectory =
			FileUtils.expandEnvVars(directory);
		directory = logDirectory;
		
		setPrefix(prefix);
		try {	
			// create new log file
			currentFile = buildLogFilePath(directory);			
			if (currentFile != null) {
				// Append mode lets a restart on the same day continue the file; the new stream
				// opens before the old one closes.
				FileOutputStream newFOS = new FileOutputStream(currentFile, true);
				if (output != null && output != System.out)
					output.close();
				setOutput(new PrintStream(newFOS));
			}
			printAtLevel(0, unnamed.a.a(""));			
			
			log(0, unnamed.a.a(""));
			
			// Runs on every configure, including each daily rollover that getStream triggers.
			deleteOldLogs(directory);
		} catch (Throwable th) {
			// Failures go only to System.err; if opening failed, the previous stream stays in
			// place.
			th.printStackTrace();	
		}
	}	
	
	/**
	 * deletes log files older than the MAX_AGE_MILLIS constant
	 */
	private static void deleteOldLogs(String dir) {
		try {
			String workDir = dir;
			if (dir.endsWith(File.separator)) {
				workDir = dir.substring(0, dir.length()-1);
			}
			File logDir = new File(workDir);
			// listFiles returns null when the path is not a readable directory, and then nothing
			// is deleted.
			File[] oldLogFiles = logDir.listFiles(new LogFileFilter());
			if (oldLogFiles != null) {
				for (int i = 0; i < oldLogFiles.length; i++) {
					String fName = oldLogFiles[i].getName();
					oldLogFiles[i].delete();
					// Logged at level 4, so these lines appear only when currentLevel is 4 or
					// higher.
					log(4, unnamed.a.a("") + fName + unnamed.a.a(""));
				}
			}
		} catch (RuntimeException x) {
			// A null directory makes endsWith throw, which ends up here.
			log(4, unnamed.a.a(""), x);
		}
	}

	public static void setLevel(int newLevel) {
		// The change itself is logged at level 1 while the old level still applies.
		log(1, unnamed.a.a("") + newLevel);
		currentLevel = newLevel;
	}
	
	public static String currentTimestamp() {
		Date date = new Date();
		return Constants.logDateFormat.format(date);
	}

	private static void printAtLevel(int level, String msg) {
		if (msg == null)
			return;
		// Unlike log, adds no timestamp and catches nothing.
		if (level <= currentLevel)
			getStream().println(msg);
	}
	
	public static PrintStream getStream() {
		try {
			if (output == null || output.checkError()) {
				configure(logDirectory, prefix);
			} else {
				String path = buildLogFilePath(logDirectory);
				// When the date changes, the path differs, so the old stream is closed and today's
				// file is opened; errors while closing are ignored because the stream is replaced
				// anyway.
				if (path != null && !path.equals(currentFile)) 
				{	
					try {
						output.close();
						
					} catch (Throwable ignore) {
						
					}
					configure(logDirectory, prefix);
				}
			}
		} catch (Throwable th) {
			// Leaves output null; the next call reconfigures, and a caller's println on null
			// throws inside its own catch.
			output = null;
		}
		return output;
	}
	
	public static synchronized void log(int level, String msg) 
	{
		if (msg == null) {
			return;
		}
		
		try {
			// For levels 0 and below, the stream is refreshed even when currentLevel suppresses
			// the message.
			if (level <= 0)
				getStream();
			// Whitespace-only messages are skipped.
			if (level <= currentLevel && msg.trim().length() > 0)
				getStream().println(
					currentTimestamp() + unnamed.a.a("") + level + unnamed.a.a("")
						+ msg.replaceAll(unnamed.a.a(""), unnamed.a.a("")));				
		} catch (Throwable th) {
			
		}
	}
	
	public static synchronized void log(int level, String msg, Throwable x) {
		if (level <= currentLevel) {
			try {
				// A null x throws before println runs, so nothing is written and the catch
				// swallows it.
				getStream().println(
					currentTimestamp() + unnamed.a.a("") + level + unnamed.a.a("") + msg + unnamed.a.a("")
						+ x.getMessage());
				x.printStackTrace(output);								
			} catch (Throwable th) {
				
			}
		}
	}	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();		
		// Closes the class-wide stream used by every static log call, not one owned by this
		// instance.
		output.close();
	}
	
}
