package com.britevio.errors;

public class FeedException extends Exception {
	public FeedException(String string, Throwable throwable) {
		super(string, throwable);		
	}
	public FeedException(Throwable throwable) {
		super(throwable);
	}
	
	public FeedException() {
		super();		
	}
	
	public FeedException(String message) {
		super(message);
	}
}
