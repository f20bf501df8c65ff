/*
 * Checked exception that takes a message, a cause, both or neither, and holds no state beyond
 * Throwable's.
 */
package com.britevio.errors;

public class StorageException extends Exception {
	
	public StorageException(String message) {
		super(message);
	}
	
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public StorageException() {
		super();
	}
	
	public StorageException(Throwable cause) {
		super(cause);		
	}
}
