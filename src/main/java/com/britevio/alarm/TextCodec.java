/*
 * Converts names to and from two text forms. The first is a digit string holding each byte as a
 * three-digit number. The second is Base64 of the bytes written by EncryptedOutputStream. decode
 * picks the form by testing the input against numericPattern, so a caller need not know which
 * encoder produced it.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class TextCodec 
{
	private static Pattern numericPattern = Pattern.compile(StringDecoder.decode(""));
	private final static int offset               = 305;
	
	/**
	 * In the digit form, every three digits give one byte after subtracting 305, for example 370
	 * gives 65. Any parse failure surfaces as a RuntimeException.
	 */
	public static String decode(String codeText) 
	{
		String ret = codeText.substring(0, 3);
		if (codeText != null && !numericPattern.matcher(codeText).matches())
		{
			return decodeBase64(codeText);	
		}

		try 
		{
			byte line [] = new byte [codeText.length() / 3];
			for (int i = 0, j = 0; i < codeText.length() ; i+=3, j++) 
			{
				int val = Integer.valueOf (codeText.substring(i, i + 3)).intValue();
				val -= TextCodec.offset;				
				line[j] =  (byte) val;
			}
			// Bytes become text with the platform default charset, the same one getBytes uses in
			// encodeOffset.
			ret = new String (line);
			
		}
		catch (Throwable e) 
		{
			throw new RuntimeException (StringDecoder.decode(""));
		}
		return ret;
	}

	public static String encodeBase64(String objName) 
	{
		ByteArrayOutputStream bout   = new ByteArrayOutputStream ();
		EncryptedOutputStream output = new EncryptedOutputStream (bout);
		
		try 
		{
			output.writeEncryptedString(objName);
			output.close();
		} 
		catch (IOException e1) 
		{
		}
		// The MIME encoder may split long output into lines, and the MIME decoder in decodeBase64
		// skips them.
		String objCode = Base64.getMimeEncoder().encodeToString(bout.toByteArray());
		return objCode;
	}
	
	/**
	 * Any failure is swallowed, and the initial default string is returned.
	 */
	private static String decodeBase64(String objCode)
	{
		String objName = StringDecoder.decode("");
		try 
		{
			byte [] buf                 = Base64.getMimeDecoder().decode(objCode);
			ByteArrayInputStream bin    = new ByteArrayInputStream (buf);
			EncryptedInputStream input  = new EncryptedInputStream (bin);
			objName = input.readEncryptedString();
			input.close();
		} 
		catch (Throwable e) 
		{
		} 
		return objName;
	}

	public static String encodeOffset(String objName) 
	{
		String objCode = "";
		byte [] arr = objName.getBytes();
		int val = 0;
		for (int i = 0; i < arr.length; i++) 
		{
			// A signed byte lies between -128 and 127, so val is 177 to 432 and always three
			// digits; 'A' (65) becomes 370.
			val = arr[i];
			val += TextCodec.offset;
			if ( (9 < val && val < 100)  ) objCode += "";
			else if ( val  < 9) objCode += StringDecoder.decode("");
			objCode += val;
		}
		return objCode;
	}
}
