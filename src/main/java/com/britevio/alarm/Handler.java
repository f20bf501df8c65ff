package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;

/**
 * An item that is written to and read from the BOOM server's encrypted streams.
 */
public interface Handler {

	/** writes this item to the stream */
	public void handle(EncryptedOutputStream output) throws IOException;

	/** reads this item from the stream */
	public Object request(EncryptedInputStream input) throws IOException;
}
