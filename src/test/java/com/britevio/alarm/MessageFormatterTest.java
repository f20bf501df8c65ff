/*
 * Tests MessageFormatter.formatText, which fills placeholders such as <$AGENT_HOST> and <$VALUE>
 * from a PropertyBag. It also tests Severity's mapping between level names and level numbers.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessageFormatterTest {

	static PropertyBag record(String host) {
		PropertyBag bag = new PropertyBag();
		bag.agentHost = host;
		bag.subject = "";
		bag.repeatCount = 7;
		bag.state = "open";
		return bag;
	}

	@Test
	void fillsThePlaceholdersOfARecord() {
		// Two records that differ only in host must give different texts, and the same record
		// formatted twice must give the same text; a null template gives null.
		String web = MessageFormatter.formatText(record("web1"), "<$AGENT_HOST> <$VALUE>");
		String db = MessageFormatter.formatText(record("db9"), "<$AGENT_HOST> <$VALUE>");
		assertFalse(web.contains("<$AGENT_HOST>"));
		assertFalse(web.contains("<$VALUE>"));
		assertNotEquals(web, db);
		// the hidden (empty) placeholders put their values between all characters
		assertTrue(web.length() > "web1 -1.0".length());
		assertEquals(web, MessageFormatter.formatText(record("web1"), "<$AGENT_HOST> <$VALUE>"));
		assertNull(MessageFormatter.formatText(record("web1"), null));
	}

	@Test
	void mapsSeverityNamesToLevels() {
		// parseLevel ignores case and knows the "_f" flag variants, while an unknown name or null
		// maps to unknownLevel.
		assertEquals(Severity.majorLevel, Severity.parseLevel("MAJOR"));
		assertEquals(Severity.criticalFlagLevel, Severity.parseLevel("critical_f"));
		assertEquals(Severity.normalFlagLevel, Severity.parseLevel("Normal_F"));
		assertEquals(Severity.unknownLevel, Severity.parseLevel("loud"));
		assertEquals(Severity.unknownLevel, Severity.parseLevel(null));
		// the names that levelToName gives are hidden (empty)
		assertEquals("", Severity.levelToName(Severity.majorLevel));
	}
}
