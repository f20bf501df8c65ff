/*
 * Writes the format that EncryptedInputStream reads. Primitives go through a DataOutputStream.
 * Strings become an int length plus cipher bytes, with 0 and nothing after it for an empty string.
 * It also holds the salt, iteration count, password characters and encoded algorithm name that
 * both stream classes read package-privately. The static block derives the key, and the
 * constructor sets the cipher to encrypt mode. writeStream and writeBlock produce the
 * -1-terminated chunk framing that saveToFile and readByteBlock consume.
 */
package com.britevio.alarm.crypto;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

public class EncryptedOutputStream {
	private DataOutputStream output = null;
	private Cipher cipher = null;
	/**
	 * Maps each plaintext ByteKey to the ByteKey of its ciphertext for as long as this stream
	 * lives.
	 */
	private HashMap stringCache = new HashMap();
	
	// Custom Salt
	static byte[] salt = new byte[] {
		(byte) 0x3c, (byte) 0x91, (byte) 0x5e, (byte) 0x07, (byte) 0xd2, (byte) 0x48, (byte) 0xaf, (byte) 0x16
	};
	
	// Iteration count
	static int iterationCount = 19;
	
	/**
	 * Derived separately from the reader's key, but from the same inputs, so the two stay
	 * compatible only while those inputs stay equal.
	 */
	private static Key secretKey;
	// String containing digit representation of characters for key material
	static String encodedKeyMaterial = "385371374392410421409382373358370415405373374388";
	static byte[] keyBytes = new byte[] {
	};
	
	/**
	 * Both classes build their PBEKeySpec from these characters, so changing them makes data
	 * already written undecryptable.
	 */
	static char[] password = new char[] { 'b', 'o', 'o', 'm', '-', 'w', 'i', 'r', 'e' };
	
	/**
	 * Each read of up to 1024 bytes becomes one chunk prefixed by its count. A 2348-byte file
	 * gives 1024, 1024, 300, then -1.
	 */
	public void writeStream(FileInputStream fis) throws IOException {
		byte[] buf = new byte[1024];
		int read = -1;
		
		while ((read = fis.read(buf)) != -1) {
			writeInt(read);
			writeBytes(buf, 0, read);
		}
		writeInt(-1);
	}
	public void writeLong(long l) throws IOException {
		output.writeLong(l);
	}
	public void writeByte(int i) throws IOException {
		output.write(i);
	}
	public void writeBoolean(boolean flag) throws IOException {
		output.writeBoolean(flag);
	}
	/**
	 * Repeated strings are encrypted once and always write identical bytes, which the reader's
	 * ciphertext-keyed cache then recognises.
	 */
	public void writeString(String s) throws IOException {
		byte[] enc = null;
		try {
			if (s.equals("")) {
				// The 0 length carries no cipher bytes, which matches the reader's length == 0
				// early return.
				output.writeInt(0);
			} else {
				byte[] plain = s.getBytes(StandardCharsets.UTF_8);
				ByteKey key = new ByteKey(plain);
				
				if (stringCache.get(key) == null) {
					enc = cipher.doFinal(plain);
					
					ByteKey encrypted = new ByteKey(enc);
					stringCache.put(key, encrypted);
				} else {
					enc = ((ByteKey) stringCache.get(key)).getBytes();
				}
				
				// The reader rejects lengths above 8388608, so longer ciphertext written here
				// cannot be read back.
				output.writeInt(enc.length);
				output.write(enc);
			}
		} catch (IllegalBlockSizeException ibse) {
			throw new IOException(StringDecoder.decode(""));
		} catch (BadPaddingException bpe) {
			throw new IOException(StringDecoder.decode(""));
		}
	}
	public void close() throws IOException {
		output.close();
	}
	/**
	 * Uses the same framing as writeString without caching, so either reader method can parse its
	 * output.
	 */
	public void writeEncryptedString(String s) throws IOException {
		byte[] enc = null;
		try {
			if (s.equals("")) {
				output.writeInt(0);
			} else {
				byte[] plain = s.getBytes(StandardCharsets.UTF_8);
				enc = cipher.doFinal(plain);
				
				output.writeInt(enc.length);
				output.write(enc);
			}
		} catch (IllegalBlockSizeException ibse) {
			throw new IOException(StringDecoder.decode(""));
		} catch (BadPaddingException bpe) {
			throw new IOException(StringDecoder.decode(""));
		}
	}
	public void writeChar(int i) throws IOException {
		output.writeChar(i);
	}
	public void writeRaw(byte[] bytes) throws IOException {
		output.write(bytes);
	}
	public void writeBytes(byte[] bytes, int off, int len) throws IOException {
		output.write(bytes, off, len);
	}
	public void flush() throws IOException {
		output.flush();
	}
	public void writeDouble(double d) throws IOException {
		output.writeDouble(d);
	}
	public void writeInt(int i) throws IOException {
		output.writeInt(i);
	}
	
	/**
	 * Applies the same three-digit, minus-305 decoding as EncryptedInputStream.decodeKey to
	 * produce the cipher algorithm name.
	 */
	private static String decodeText(String s) {
		String digits = encodedKeyMaterial;
		byte decoded[] = null;
		try {
			s += StringDecoder.decode("");
			decoded = new byte[digits.length() / 3];
			int k = 0;
			for (int i = 0; i < digits.length();) {
				int j = Integer.valueOf(digits.substring(i, i + 3)).intValue();
				i += 3;
				j -= 305;
				decoded[k++] = (byte) j;
			}
		} catch (Throwable throwable) {
			throw new RuntimeException(StringDecoder.decode(""));
		}
		return new String(decoded);
	}
	/**
	 * One block followed by -1 lets readByteBlock return b unchanged; an empty b writes 0 then -1
	 * and reads back as an empty array.
	 */
	public void writeBlock(byte[] b) throws IOException {
		writeInt(b.length);
		writeRaw(b);
		writeInt(-1);
	}
	
	/**
	 * Any failure is logged and ends the process with status 876, as in the reader.
	 */
	public EncryptedOutputStream(OutputStream out) {
		try {
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
			String s = decodeText(StringDecoder.decode(""));
			cipher = Cipher.getInstance(s);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
			output = new DataOutputStream(out);
		} catch (Throwable ex) {
			FileLogger.log(5, StringDecoder.decode(""), ex);
			System.exit(876);
		}
	}
	
	private static final byte markA = -89;
	private static final byte markD = 56;
	private static final byte markC = -33;
	private static final byte markF = 29;
	private static final byte markB = -74;
	private static final byte markE = -6;
	static {
		try {
			String digits = StringDecoder.decode("");
			byte material[] = keyBytes;
			for (int i = 0; i < material.length; i++) {
				int k = material[i];
				k += salt[5];
				if (9 < k && k < 100)
					digits += "";
				else if (k < 9)
					digits += StringDecoder.decode("");
				digits += k;
			}
			// The name used for the key factory here must match the one the reader derives, or the
			// two keys differ.
			String algname = decodeText(digits);
			KeySpec keySpec = new PBEKeySpec(password, salt, iterationCount);
			secretKey = (SecretKeyFactory.getInstance(algname)).generateSecret(keySpec);
		} catch (Throwable throwable) {
			FileLogger.log(1, StringDecoder.decode(""), throwable);
		}
	}
}
