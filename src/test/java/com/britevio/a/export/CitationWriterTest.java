/*
 * Checks that CitationWriter writes a record's fields, its key=value properties and its note lines
 * into a stream, and that failures from a bad note or from the stream reach the caller. fill gives
 * every record the same values and one note, so the assertions can look for them in the output.
 */
package com.britevio.a.export;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.BaseRecord;
import com.britevio.alarm.PropertyBag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class CitationWriterTest {

	static <T extends BaseRecord> T fill(T record) {
		// The text has surrounding blanks and a newline, yet the output starts with "disk full",
		// so the writer trims it and turns the newline into a space.
		record.originalText = " disk\nfull ";
		record.state = "open";
		record.application = "os";
		record.agentHost = "web1";
		record.subject = "Disk";
		record.identifier = "id-9";
		record.category = 42;
		record.entries.add("x|note\nfirst line");
		return record;
	}

	/**
	 * Collects the writer's output in memory and turns it into a string with the platform charset.
	 */
	static String write(BaseRecord record) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CitationWriter().write(record, out);
		return out.toString();
	}

	@Test
	void writesARecordWithItsPropertiesAndNotes() throws IOException {
		PropertyBag bag = fill(new PropertyBag());
		bag.startTime = 1000L;
		bag.properties.put("1", "owner=ops");
		// A property with no '=' is expected to be left out of the output entirely.
		bag.properties.put("2", "no pair");
		String text = write(bag);
		// the labels and separators are hidden (empty): the values follow each other
		assertTrue(text.startsWith("disk fullopenosweb1"), text);
		assertTrue(text.contains("Diskid-942"), text);
		assertTrue(text.contains("ownerops"), text);
		assertFalse(text.contains("no pair"), text);
		// From the note "x|note\nfirst line" only the text after the '|' appears, with its line
		// break removed.
		assertTrue(text.endsWith("notefirst line"), text);

		// An anonymous BaseRecord that is not a PropertyBag: its label is written, but it has no
		// properties to write.
		BaseRecord plain = fill(new BaseRecord() {
			public String getLabel() {
				return "label-1";
			}
		});
		assertTrue(write(plain).contains("label-1"));
		assertFalse(write(plain).contains("ownerops"));
	}

	@Test
	void reportsBrokenNotesAndStreams() {
		PropertyBag bag = fill(new PropertyBag());
		// A note with no line break after its text is expected to make the writer throw
		// StringIndexOutOfBoundsException.
		bag.entries.set(0, "x|note");
		assertThrows(StringIndexOutOfBoundsException.class, () -> write(bag));
		// A stream that fails on every byte; its IOException must pass through write to the
		// caller.
		OutputStream broken = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk gone");
			}
		};
		assertThrows(IOException.class, () -> new CitationWriter().write(fill(new PropertyBag()), broken));
	}
}
