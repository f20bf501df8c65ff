/*
 * Exercises ConfigParser on template files. parsePath reads a file into header lines (blockLines)
 * and other lines (rawLines). The parse methods then build either a PolicySpec with its Condition
 * or a Profile with its ConditionSet from those lines. The mode or type passed in is copied onto
 * the result, and a missing file leaves the parser empty, so a header then has an empty
 * description.
 */
package com.britevio.a.export;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.Condition;
import com.britevio.alarm.ConditionSet;
import com.britevio.alarm.FileLogger;
import com.britevio.alarm.PolicySpec;
import com.britevio.alarm.Profile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigParserTest {

	@TempDir
	Path dir;

	/** a caller's logger in the test's folder */
	FileLogger logger() {
		// Each logger writes into the test's temporary folder, which JUnit removes afterwards.
		return new FileLogger(dir.toString(), "parser");
	}

	@Test
	void parsesATemplateFileIntoPolicyAndProfile() throws Exception {
		File template = dir.resolve("disk.tmpl").toFile();
		Files.writeString(template.toPath(), "\"Disk usage\"\nINTERVAL 5m\n  MONPROG \"df -k\"  \n");
		ConfigParser parser = new ConfigParser(logger());
		parser.parsePath(template.getPath());
		// every line starts with the hidden (empty) header marker, so all of them are header lines
		assertEquals(3, parser.blockLines.size());
		// Lines are stored trimmed: the leading spaces and trailing blanks of the MONPROG line are
		// gone.
		assertEquals("MONPROG \"df -k\"", parser.blockLines.get(2));
		assertTrue(parser.rawLines.isEmpty());

		PolicySpec spec = parser.parseHeader("CUSTOM");
		// The quotes around the first line are removed to give the description of both the policy
		// and the profile.
		assertEquals("Disk usage", spec.description);
		assertEquals("CUSTOM", spec.mode);
		Condition members = parser.parseMembers(spec);
		assertTrue(members.getThresholds().isEmpty());

		Profile profile = parser.parseTypeHeader("LOG");
		assertEquals("Disk usage", profile.description);
		assertEquals("LOG", profile.type);
		ConditionSet set = parser.parseClass(profile);
		assertTrue(set.getConditions().isEmpty());
	}

	@Test
	void leavesTheParserEmptyForAMissingFile() {
		ConfigParser parser = new ConfigParser(logger());
		// A missing file is not an error: parsePath returns normally and leaves both line lists
		// empty.
		parser.parsePath(dir.resolve("none.tmpl").toString());
		assertTrue(parser.blockLines.isEmpty());
		assertEquals("", parser.parseHeader("CUSTOM").description);
	}

	@Test
	void takesTheConditionModeFromThePolicyType() {
		ConfigParser parser = new ConfigParser(logger());
		// an empty line has the hidden (empty) key of the condition header
		parser.rawLines.add("");
		PolicySpec spec = parser.parseHeader("CUSTOM");
		// Changing the type after parseHeader is enough, because parseMembers reads spec.type when
		// it builds the Condition; one name gives the descending mode and the other gives the
		// ascending mode.
		spec.type = Condition.descendingName;
		assertEquals(Condition.descendingMode, parser.parseMembers(spec).mode);
		spec.type = Condition.ascendingName;
		assertEquals(Condition.ascendingMode, parser.parseMembers(spec).mode);
	}
}
