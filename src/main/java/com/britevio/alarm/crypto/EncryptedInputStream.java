/*
 * Reads the format that EncryptedOutputStream writes, and callers must read fields in the same
 * order they were written. Primitive values pass straight through a DataInputStream. Strings
 * arrive as an int length followed by that many cipher bytes, which are decrypted with a
 * password-based cipher built from the salt, iteration count and key material held in
 * EncryptedOutputStream. The static block derives the key once per class load, and the constructor
 * puts the cipher into decrypt mode. Framed binary data is a run of int length plus bytes chunks
 * ended by -1, which saveToFile streams to disk and readByteBlock collects.
 */
package com.britevio.alarm.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

public class EncryptedInputStream {
	private DataInputStream input = null;
	private Cipher cipher = null;
	/**
	 * Maps the ByteKey of a ciphertext to its decrypted text. It only grows until clearCache is
	 * called.
	 */
	private Map stringCache = new ConcurrentHashMap();
	/**
	 * Counts readString calls answered from the cache; clearCache does not reset it.
	 */
	public long cacheHits = 0;
	
	public double readDouble() throws IOException {
		return input.readDouble();
	}
	/**
	 * Unlike readFully, this may fill only part of b and returns -1 at end of stream.
	 */
	public int readInto(byte[] b) throws IOException {
		return input.read(b);
	}
	
	/**
	 * Backslashes are turned into slashes so that one separator check finds the directory part.
	 * Chunks are then copied until the -1 marker; for example 1024, 1024, 300, -1 yields a
	 * 2348-byte file. On any failure the partial file is closed, deleted and the error rethrown.
	 */
	public void saveToFile(String filename) throws FileNotFoundException, IOException {
		filename = filename.replace('\\', '/');
		// if the file is in a directory, then verify that the directory exists,
		// and if it isn't, then create it.
		if (filename.indexOf('/') != -1) {	// specifies directory?
			String dirname = filename.substring(0, filename.lastIndexOf('/'));
			File directory = new File(dirname); 
			if (!directory.exists()) {
				try {				
					directory.mkdirs();
				} catch (Throwable t) {
					// A throwable from mkdirs is only logged; if the directory is still missing,
					// opening the stream below throws.
					FileLogger.log(1, StringDecoder.decode("") + dirname);
				}
			}
		}
		
		FileOutputStream fos = new FileOutputStream(filename);
		try {
			int read = -1;
			byte[] bytes = new byte[1024];
			
			while ((read = readInt()) != -1) {
				FileLogger.log(6, StringDecoder.decode("") + read + StringDecoder.decode("") + filename);
				// The 8388608 (8 MiB) cap is checked before allocating, so a corrupt length cannot
				// force a huge array; negatives other than the -1 marker are rejected too.
				if (read < 0 || read > 8388608) {
					throw new IOException(StringDecoder.decode("") + read);
				}
				// The usual 1024 buffer is reused, but a short chunk such as 300 gets its own
				// array so that fos.write writes exactly that many bytes.
				if (read != bytes.length)
					bytes = new byte[read];
				input.readFully(bytes);
				fos.write(bytes);
			} // while
		} catch (Throwable t) {
			FileLogger.log(5, "", t);
			// Closing before delete, because an open file cannot be deleted on some platforms such
			// as Windows.
			try { fos.close(); } catch (RuntimeException re) { }
			File f = new File(filename);
			f.delete();
			throw t;
		} finally {
			try { fos.close(); } catch (RuntimeException re) { }
		}
		return;
	} // saveToFile()
	
	public char readChar() throws IOException {
		return input.readChar();
	}
	public void close() throws IOException {
		input.close();
	}
	public long readLong() throws IOException {
		return input.readLong();
	}
	public int available() throws IOException {
		return input.available();
	}
	
	/**
	 * The salt and iteration count must match the writer's, or decryption fails with padding
	 * errors. Any failure here is logged and ends the process with status 876 rather than leaving
	 * a half-built stream.
	 */
	public EncryptedInputStream(InputStream in) {
		try {
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(EncryptedOutputStream.salt, EncryptedOutputStream.iterationCount);
			String s = decodeKey();
			cipher = Cipher.getInstance(s);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
			input = new DataInputStream(in);
		} catch (Throwable t) {
			FileLogger.log(5, StringDecoder.decode(""), t);
			System.exit(876);
		}
	}
	public void readFully(byte[] b) throws IOException {
		input.readFully(b);
	}
	/**
	 * Uses the same framing as readString but skips the cache. A length of 0 means an empty string
	 * with no cipher bytes after it.
	 */
	public String readEncryptedString() throws IOException {
		String s = null;
		try {
			int length = input.readInt();
			if (length == 0)
				return "";
			if (length < 0 || length > 8388608/*8MB max*/) {
				throw new IOException(StringDecoder.decode("") + length);
			}
			byte[] bytes = new byte[length];
			input.readFully(bytes);
			// doFinal resets the cipher to its initialised state, so each framed string decrypts
			// on its own.
			byte[] dec = cipher.doFinal(bytes);
			s = new String(dec, StandardCharsets.UTF_8);
		} catch (IllegalBlockSizeException ibse) {
			throw new IOException(StringDecoder.decode(""));
		} catch (BadPaddingException bpe) {
			// Bad padding usually means a wrong key or a read that is out of step with the writer.
			throw new IOException(StringDecoder.decode(""));
		}
		return s;
	}
	public int readInt() throws IOException {
		return input.readInt();
	}
	/**
	 * Every block is read, but only the last one is kept. A stream that starts with -1 gives an
	 * empty array. This pairs with writeBlock, which writes exactly one block and the marker; path
	 * is used only in the log line.
	 */
	public byte[] readByteBlock(String path) throws FileNotFoundException, IOException {
		int read = -1;
		byte[] bytes = new byte[0];
		// reads blocks until the -1 terminator; the last block read is returned
		while ((read = readInt()) != -1) {
			FileLogger.log(6, StringDecoder.decode("") + read + StringDecoder.decode("") + path);
			if (read < 0 || read > 8388608) {
				throw new IOException(StringDecoder.decode("") + read);
			}
			bytes = new byte[read];
			input.readFully(bytes);
		} // while
		
		return bytes;
	}
	public String readString() throws IOException {
		String s = null;
		try {
			int length = input.readInt();
			if (length == 0)
				return "";
			if (length < 0 || length > 8388608) {
				throw new IOException(StringDecoder.decode("") + length);
			}
			byte[] bytes = new byte[length];
			input.readFully(bytes);
			// The key is the ciphertext, since identical cipher bytes decrypt to the same text
			// under this one fixed cipher.
			ByteKey key = new ByteKey(bytes);
			
			s = (String) stringCache.get(key);
			if (s == null) {
				byte[] dec = cipher.doFinal(bytes);
				s = new String(dec, StandardCharsets.UTF_8);
				stringCache.put(key, s);
			} else {
				cacheHits++;
			}
		} catch (IllegalBlockSizeException ibse) {
			throw new IOException(StringDecoder.decode(""));
		} catch (BadPaddingException bpe) {
			throw new IOException(StringDecoder.decode(""));
		}
		return s;
	}
	
	/**
	 * Derived from the same password, salt and iteration count the writer uses. A failure in the
	 * static block is only logged and leaves this null.
	 */
	private static Key secretKey;
	static {
		try {
			String algorithm = decodeKey();
			KeySpec keySpec = new PBEKeySpec(EncryptedOutputStream.password, EncryptedOutputStream.salt, EncryptedOutputStream.iterationCount);
			secretKey = (SecretKeyFactory.getInstance(algorithm)).generateSecret(keySpec);
		} catch (Throwable t) {
			FileLogger.log(1, StringDecoder.decode(""), t);
		}
	}
	/**
	 * Takes encodedKeyMaterial three decimal digits at a time, subtracts 305 from each group and
	 * stores the result as one byte. The resulting text is the algorithm name. A non-numeric
	 * group, or a length that is not a multiple of three, becomes a RuntimeException.
	 */
	private static String decodeKey() {
		String digits = EncryptedOutputStream.encodedKeyMaterial;
		byte decoded[] = null;
		try {
			decoded = new byte[digits.length() / 3];
			for (int i = 0, k = 0; i < digits.length(); k++) {
				int j = Integer.valueOf(digits.substring(i, i + 3)).intValue();
				i += 3;
				j -= 305;
				decoded[k] = (byte) j;
			}
		} catch (Throwable throwable) {
			throw new RuntimeException(StringDecoder.decode(""));
		}
		return new String(decoded);
	}
	public boolean readBoolean() throws IOException {
		return input.readBoolean();
	}
	
	/**
	 * The only way to bound stringCache, for example between unrelated documents.
	 */
	public void clearCache() {
		stringCache.clear();
	}
	
	public InputStream getInputStream() {
		return input;
	}
	/**
	 * Returns -1 at end of stream instead of throwing EOFException, unlike readInt and the other
	 * typed reads.
	 */
	public int readByte() throws IOException {
		return input.read();
	}
}
