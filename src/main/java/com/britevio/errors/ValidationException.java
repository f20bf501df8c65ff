/*
 * Checked exception that can only be built from a message string.
 */
package com.britevio.errors;

public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
