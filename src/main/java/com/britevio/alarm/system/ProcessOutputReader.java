/*
 * Runs as a task that waits two seconds, then logs whatever a process has already written to its
 * error and output streams, tagged with a label, and closes both streams. Each stream is read
 * once, only as far as available() reports at that moment. Every failure is swallowed.
 */
package com.britevio.alarm.system;

import java.io.InputStream;

import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

public class ProcessOutputReader implements Runnable {
	Process process = null;
	String label = null;
	
	public void run() {
		try { Thread.sleep(2000); } catch (InterruptedException ie) { }
		
		try {
			// check error stream
			InputStream in = null;
			if ((in = process.getErrorStream()) != null && in.available() > 0) {
				// The buffer is sized from available(), so output arriving after this point is not
				// logged.
				byte[] buf = new byte[in.available()];
				in.read(buf);
				FileLogger.log(3, StringDecoder.decode("") + label + StringDecoder.decode("") + new String(buf));
			}
			in.close();
			
			// check output stream
			if ((in = process.getInputStream()) != null && in.available() > 0) {
				byte[] buf = new byte[in.available()];
				in.read(buf);
				FileLogger.log(3, StringDecoder.decode("") + label + StringDecoder.decode("") + new String(buf));
			}
			in.close();
		} catch (Throwable t) {
			 
		}
		
		// poll exit status; throws if the process is still running
		try {
			process.exitValue();
		} catch (Throwable t) { }
		
	} // run()
	
	/**
	 * The label is placed in each log line to tell the processes apart.
	 */
	public ProcessOutputReader(Process process, String label) {
		this.process = process;
		this.label = label;
	}
	
} // ProcessOutputReader
