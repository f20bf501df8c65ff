/*
 * Renders one alarm record as text and writes it to a stream. buildRecord walks the record's
 * fields in a fixed order and wraps each value between decoded strings. It maps coded fields to
 * decoded words, formats times with the shared timestamp format, and adds numbered name/value
 * properties for PropertyBag records. A flagged record also has its entry list rendered, and one
 * kind of entry is gathered into a single block that is spliced in where the first such entry
 * appeared. write builds the text, sends its bytes in one call, and logs then rethrows any
 * IOException.
 */
package com.britevio.a.export;

import com.britevio.alarm.BaseRecord;
import com.britevio.alarm.Constants;
import com.britevio.alarm.PropertyBag;
import com.britevio.log.FileLogger;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class CitationWriter {
	/**
	 * Everything is built in one buffer, and fixed fields emit their wrapper strings even when
	 * empty. The value block and the entry lines appear only when their conditions hold.
	 */
	private StringBuffer buildRecord(BaseRecord record) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringDecoder.decode(""));

		// The original text is trimmed and its newlines turned into spaces so it stays on one line
		// of the output.
		buffer.append(StringDecoder.decode("")).append(record.getOriginalText().trim().replace('\n', ' ')).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getSeverity()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getState()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getApplication()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getGroup()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getDisplayName()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getAgentHost()).append(StringDecoder.decode(""));

		String statusValue = "";
		// Only a code of exactly 1 picks the first decoded word; every other code, including 0 and
		// negatives, gets the second.
		if (record.code == 1)
			statusValue = StringDecoder.decode("");
		else
			statusValue = StringDecoder.decode("");
		buffer.append(StringDecoder.decode("")).append(statusValue).append(StringDecoder.decode(""));

		String modeValue = "";
		// The mode flag makes the same two-way choice: 1 versus anything else.
		if (record.modeFlag == 1)
			modeValue = StringDecoder.decode("");
		else
			modeValue = StringDecoder.decode("");
		buffer.append(StringDecoder.decode("")).append(modeValue).append(StringDecoder.decode(""));

		buffer.append(StringDecoder.decode("")).append(record.getObject()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getLabel()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getAgentIp()).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(record.getSource()).append(StringDecoder.decode(""));

		String agentName = record.getAgentName().trim();
		buffer.append(StringDecoder.decode(""));
		buffer.append(agentName).append(StringDecoder.decode(""));

		buffer.append(StringDecoder.decode("")).append(record.getSubject()).append(StringDecoder.decode(""));
		// A null identifier would throw at the first equals. The first matching branch wins, and
		// an identifier matching none is written unchanged.
		String identifier = record.getIdentifier();
		if (identifier.equals(StringDecoder.decode(""))) {
			identifier = StringDecoder.decode("");
		}
		else if (identifier.equals(StringDecoder.decode(""))) {
			identifier = StringDecoder.decode("");
		}
		else if (identifier.equals("")) {
			identifier = StringDecoder.decode("");
		}
		else if (identifier.equals(StringDecoder.decode(""))) {
			identifier = StringDecoder.decode("");
		}
		buffer.append(StringDecoder.decode("")).append(identifier).append(StringDecoder.decode(""));

		buffer.append(StringDecoder.decode("")).append(record.getCategory()).append(StringDecoder.decode(""));

		String durationValue = Constants.timestampFormat.format(new Date(record.getDuration()));
		buffer.append(StringDecoder.decode("")).append(durationValue).append(StringDecoder.decode(""));

		String startValue = Constants.timestampFormat.format(new Date(record.getStartTime()));
		buffer.append(StringDecoder.decode("")).append(startValue).append(StringDecoder.decode(""));

		String endValue = Constants.timestampFormat.format(new Date(record.getEndTime()));
		buffer.append(StringDecoder.decode("")).append(endValue).append(StringDecoder.decode(""));

		// The value block appears only when the static text starts with the decoded prefix. Inside
		// it, a PropertyBag adds two more fields only when its start time is above zero, so a zero
		// time leaves them out.
		if (record.staticText.startsWith(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(record.getValue()).append(StringDecoder.decode(""));

			if (record instanceof PropertyBag) {
				PropertyBag pbag = (PropertyBag) record;
				long timestamp = pbag.getStartTime();
				if (timestamp > 0) {
					buffer.append(StringDecoder.decode("")).append(pbag.getText23()).append(StringDecoder.decode(""));

					String timestampText = Constants.timestampFormat.format(new Date(pbag.getStartTime()));
					buffer.append(StringDecoder.decode("")).append(timestampText).append(StringDecoder.decode(""));
				}
			}
		}

		buffer.append(StringDecoder.decode(""));
		if (record instanceof PropertyBag) {
			PropertyBag pbag = (PropertyBag) record;
			// numbered entries "1".."15" hold "name=value" pairs
			for (int i = 0; i < 15; i++) {
				String key = "" + (i + 1);
				// Only the keys "1" to "15" are tried, and a missing key or an entry with no '='
				// is skipped. The split is at the first '=', so "a=b=c" gives name "a" and value
				// "b=c".
				String entry = pbag.properties.get(key);
				if (entry != null) {
					int equals = entry.indexOf('=');
					if (equals != -1) {
						String name = entry.substring(0, equals);
						String value = entry.substring(equals + 1);
						buffer.append(name).append(StringDecoder.decode("")).append(value).append(StringDecoder.decode(""));
					}
				}
			}
		}
		buffer.append(StringDecoder.decode(""));

		// Each non-null entry becomes a label, a decoded separator, its body and a decoded
		// terminator. Null entries are skipped but still advance the index used in default labels.
		if (record.isFlagged()) {
			StringBuffer text = new StringBuffer();
			// where the collected block goes, once its first entry is seen
			int written = -1;
			for (int i = 0; i < record.entries.size(); i++) {
				String line = (String) record.entries.get(i);
				if (line != null) {
					// An entry matching no prefix keeps a label made of a decoded word plus its
					// list position, so position 3 adds "3", and its whole text is written as the
					// body.
					String freeText = StringDecoder.decode("") + i;
					if (line.startsWith(StringDecoder.decode(""))) {
						freeText = StringDecoder.decode("");
						// The header runs to the first newline, and with no newline substring gets
						// -1 and throws. A header with no '|' is taken whole. For a '|' at index 1
						// and a newline at index 5, characters 2 to 4 join the label and the body
						// starts at index 6.
						int endMarker = line.indexOf('\n');
						int separator = line.indexOf('|');
						freeText += "" + line.substring(separator + 1, endMarker);
						line = line.substring(endMarker + 1);
					}
					else if (line.startsWith(StringDecoder.decode(""))) {
						// these lines are collected into one text block instead of being written one by one
						int firstSeparator = line.indexOf('|');
						String entryText = line.substring(firstSeparator + 1);
						// Each collected entry drops everything up to its first '|', has its
						// newlines turned into spaces, and is joined to earlier ones by one
						// newline.
						if (text.length() == 0)
							text.append(entryText.replace('\n', ' '));
						else
							text.append('\n').append(entryText.replace('\n', ' '));

						if (written == -1) {
							freeText = StringDecoder.decode("");
							buffer.append(freeText).append(StringDecoder.decode(""));
							// This index stays valid because the buffer is only appended to, never
							// inserted into, until the final insert.
							written = buffer.length();
							buffer.append(StringDecoder.decode(""));
						}
						// This skips the shared append below, so collected entries write nothing
						// of their own.
						continue;
					}
					else if (line.startsWith(StringDecoder.decode(""))) {
						freeText = StringDecoder.decode("");
						int endMarker = line.indexOf('\n');
						int separator = line.indexOf('|');
						freeText += "" + line.substring(separator + 1, endMarker);
						line = line.substring(endMarker + 1);
					}
					else if (line.startsWith(StringDecoder.decode(""))) {
						freeText = StringDecoder.decode("");
						int endMarker = line.indexOf('\n');
						int separator = line.indexOf('|');
						freeText += "" + line.substring(separator + 1, endMarker);
						line = line.substring(endMarker + 1);
					}
					else if (line.startsWith(StringDecoder.decode(""))) {
						freeText = StringDecoder.decode("");
						int endMarker = line.indexOf('\n');
						int separator = line.indexOf('|');
						freeText += "" + line.substring(separator + 1, endMarker);
						line = line.substring(endMarker + 1);
					}
					else if (line.startsWith(StringDecoder.decode(""))) {
						freeText = StringDecoder.decode("");
						int endMarker = line.indexOf('\n');
						int separator = line.indexOf('|');
						// Here the header text is kept apart as the message instead of being added
						// straight to the label.
						String message = line.substring(separator + 1, endMarker);
						line = line.substring(endMarker + 1);

						// the first remaining line, if any, goes before the message
						endMarker = line.indexOf('\n');
						if (endMarker != -1) {
							// The copied line also stays at the start of the body written below.
							String value = line.substring(0, endMarker);
							freeText += value + StringDecoder.decode("");
						}
						freeText += message;
					}

					// Labels are trimmed and flattened to one line, while bodies are written as
					// they are, newlines included.
					buffer.append(freeText.trim().replace('\n', ' '));
					buffer.append(StringDecoder.decode(""));
					buffer.append(line);
					buffer.append(StringDecoder.decode(""));
				}
			}

			// The block lands between the two decoded strings written at the first collected
			// entry, even if other lines were written after it.
			if (written != -1)
				buffer.insert(written, text.toString());
		}

		return buffer;
	}

	/**
	 * The bytes use the platform's default charset, since getBytes takes no argument. A failed
	 * write is logged at level 2 and rethrown unchanged, while runtime errors from buildRecord
	 * pass through unlogged.
	 */
	public void write(BaseRecord record, OutputStream stream) throws IOException {
		try {
			StringBuffer buffer = buildRecord(record);
			stream.write(buffer.toString().getBytes());
		}
		catch (IOException e) {
			FileLogger.log(2, "", e);
			throw e;
		}
	}
}
