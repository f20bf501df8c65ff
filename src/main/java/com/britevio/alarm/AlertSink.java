/*
 * Declares a sink with an integer level, enabled and validity checks, and a process step that
 * reads from an encrypted input stream and writes to an encrypted output stream.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

public interface AlertSink
{
	public abstract void setLevel(int level);
	
	public abstract int getLevel();
	
	public abstract boolean isEnabled();
	
	public abstract void process(EncryptedInputStream input, EncryptedOutputStream output);
	
	public abstract boolean isValid();
}
