/*
 * Runs one loader match for a key on a background thread at priority 1, the lowest, and stores the
 * result in succeeded before setting finished.
 */
package com.britevio.a.export;

import com.britevio.alarm.RouteTemplate;
import com.britevio.log.FileLogger;
import unnamed.StringDecoder;

public class LookupThread extends Thread {
	public RouteTemplate loader = null;
	public boolean succeeded;
	public boolean finished;
	public Object lock;
	public String key = null;

	public LookupThread(RouteTemplate loader, String key) {
		super(StringDecoder.decode(""));
		this.succeeded = false;
		this.finished = false;
		this.lock = new Object();
		this.loader = loader;
		this.key = key;
		this.setPriority(1);
	}

	/**
	 * Interrupts the thread and logs any Throwable at level 4 instead of passing it on; run itself
	 * never checks for interruption.
	 */
	public void cancel() {
		try {
			interrupt();
		}
		catch (Throwable t) {
			FileLogger.log(4, "", t);
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
	}

	@Override
	public void run() {
		this.succeeded = loader.matches(this.key);
		this.finished = true;
	}
}
