/*
 * Serialises a DOM document as indented UTF-8 XML, either to a stream or to a file, and strips
 * from text the characters that XML 1.0 cannot hold before it goes into a document. The file
 * overload opens its own stream and passes it to the stream overload.
 */
package com.britevio.alarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents and prepares text for them.
 */
public class DomUtil {

	/**
	 * An identity transformer copies the document's nodes as they are. The stream is left open for
	 * the caller, while the file overload closes its own stream through try-with-resources.
	 */
	public static void write(Document document, OutputStream output) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(output));
	}

	public static void write(Document document, File file) throws TransformerException, IOException {
		try (FileOutputStream output = new FileOutputStream(file)) {
			write(document, output);
		}
	}

	public static boolean containsElement(Document document, String elementName) {
		return document.getElementsByTagName(elementName).getLength() > 0;
	}

	/**
	 * Drops the characters that XML 1.0 does not allow; the writer escapes the rest.
	 */
	public static String escape(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				result.append(c);
			}
		}
		return result.toString();
	}
}
