/*
 * Wraps a byte array so that its contents, not its identity, decide equality and hashing, which
 * lets the encrypted streams use byte arrays as map keys; the hash is computed once with the
 * 31-multiplier string-style formula and cached.
 */
package com.britevio.alarm.crypto;

public class ByteKey {
	private byte[] bytes = null;
	private int hash = 0;
	private int offset = 0;
	
	/* Boilerplate equals() method */
	public boolean equals(Object obj) {
		ByteKey that = (ByteKey)obj;
		if (that.bytes.length != this.bytes.length)
			return false;
		for (int i=0; i<this.bytes.length; i++)
			if (this.bytes[i] != that.bytes[i])
				return false;
		return true;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public ByteKey(byte[] b) {
		this.bytes = b;
	}
	
	public int hashCode() {
		int h = hash;
		if (h == 0) {
			int off = offset;
			
			for (int i = 0; i < bytes.length; i++) {
				h = 31*h + bytes[off++];
			}
			
			hash = h;
		}
		return h;
	}
}
