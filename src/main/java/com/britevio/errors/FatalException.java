/*
 * Unchecked exception with the four standard Throwable constructors, so callers can throw it
 * without declaring it in throws clauses.
 */
package com.britevio.errors;

public class FatalException extends RuntimeException {
	private static final long serialVersionUID = 1;	
	
	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}

	public FatalException() {
		super();
	}

	public FatalException(String message) {
		super(message);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}		
}
