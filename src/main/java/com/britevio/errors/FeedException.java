/*
 * Checked exception with the four standard message and cause constructors and no extra state.
 */
package com.britevio.errors;

public class FeedException extends Exception {
	public FeedException(String message, Throwable cause) {
		super(message, cause);		
	}
	public FeedException(Throwable cause) {
		super(cause);
	}
	
	public FeedException() {
		super();		
	}
	
	public FeedException(String message) {
		super(message);
	}
}
