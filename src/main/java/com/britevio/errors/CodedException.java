/*
 * Checked exception that carries a public integer code with its message. The code stays 0 when the
 * no-argument constructor is used.
 */
package com.britevio.errors;

public class CodedException extends Exception 
{
	private static final long serialVersionUID = 8495115873759531998L;
	
	public CodedException(String message, Throwable cause, int code) 
	{
		super(message, cause);
		this.code = code;
	}
	public CodedException() 
	{
		super();		
	}
	public int code = 0; 
		
	public CodedException(String message, int code) 
	{
		super(message);
		this.code = code;
	}	
}
