/*
 * Checked exception with four constructors, each passing its message, cause or both straight to
 * Exception.
 */
package com.britevio.alarm;

public class StoreException extends Exception {

	public StoreException(String msg) {
		super(msg);
	}

	public StoreException() {
		super();
	}

	public StoreException(Throwable thr) {
		super(thr);
	}

	public StoreException(String msg, Throwable thr) {
		super(msg, thr);
	}
}
