/*
 * Tests PolicySpec and its Condition of ThresholdRule entries, built from Properties by the
 * helpers rule, spec, settings and rules. The tests cover loading, saving and merging a policy,
 * and rejecting bad ones. They also cover building perf-map filters, picking the threshold for a
 * measured value in ascending and descending mode, reading single rules, and evaluating Schedule
 * ranges. spec("MAXTHRESHOLD") gives ascending thresholds and spec("MINTHRESHOLD") gives
 * descending ones.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.errors.FatalException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MonitorPolicyTest {

	static Properties rule(String object, String threshold, String reset, String severity) {
		Properties p = new Properties();
		p.setProperty("OBJECT", object);
		p.setProperty("THRESHOLD", threshold);
		p.setProperty("RESET", reset);
		p.setProperty("DURATION", "2");
		p.setProperty("SEVERITY", severity);
		p.setProperty("TEXT", "value <$VALUE>");
		return p;
	}

	static Properties spec(String type) {
		Properties p = new Properties();
		p.setProperty("NAME", "disk");
		p.setProperty("POLICY_VERSION", "1.0");
		p.setProperty("", "CUSTOM");
		p.setProperty("DESCRIPTION", "Disk usage");
		p.setProperty("INTERVAL", "5m");
		p.setProperty("APPLICATION", "os");
		p.setProperty("CALLTYPE", "EXEC");
		p.setProperty("MONPROG", " df -k ");
		p.setProperty("TYPE", type);
		p.setProperty("RESET", "YES");
		p.setProperty("VERSION", "3");
		p.setProperty("POLICY_FILTERS", "f1");
		return p;
	}

	static Properties settings() {
		Properties p = new Properties();
		p.setProperty("CONDITION_ID", UUID.randomUUID().toString());
		p.setProperty("DESCRIPTION", "levels");
		return p;
	}

	static ArrayList<Properties> rules(Properties... rules) {
		ArrayList<Properties> list = new ArrayList<>();
		for (Properties r : rules) {
			list.add(r);
		}
		return list;
	}

	/**
	 * Two ascending rules on objects matching "disk(\d)": one with threshold 90, reset 85 and
	 * severity "5", and one with threshold 70, reset 65 and severity "warning".
	 */
	static PolicySpec ascending() {
		return PolicySpec.load("disk.pol", spec("MAXTHRESHOLD"), settings(),
				rules(rule("disk(\\d)", "90", "85", "5"), rule("disk(\\d)", "70", "65", "warning")));
	}

	@Test
	void loadsSavesAndMergesAPolicy() {
		PolicySpec s = ascending();
		assertEquals("disk", s.name);
		// INTERVAL "5m" gives 300 seconds, MONPROG is stored trimmed, and POLICY_FILTERS is kept
		// as the filter text.
		assertEquals(300, s.pollSeconds);
		assertEquals("df -k", s.monitorProgram);
		assertEquals("f1", s.getFilterText());
		assertEquals(Condition.ascendingMode, s.getSettings().mode);
		assertEquals(2, s.getSettings().getThresholds().size());

		// A round trip through toProperties with an empty rule list keeps the description and the
		// filters and leaves the policy enabled.
		PolicySpec again = PolicySpec.load("disk.pol", s.toProperties(), s.getSettings().toProperties(), new ArrayList<>());
		assertEquals("Disk usage", again.description);
		assertEquals("f1", again.getFilterText());
		assertTrue(again.isEnabled());

		// mergeWith gives new condition ids to the settings and to each rule, while the threshold
		// values carry over.
		PolicySpec merged = s.mergeWith(s);
		assertTrue(merged.name.startsWith("disk"));
		assertNotEquals(s.getSettings().conditionId, merged.getSettings().conditionId);
		ThresholdRule first = (ThresholdRule) s.getSettings().getThresholds().get(0);
		ThresholdRule copy = (ThresholdRule) merged.getSettings().getThresholds().get(0);
		assertNotEquals(first.conditionId, copy.conditionId);
		assertEquals(first.threshold, copy.threshold);
		// severity names are hidden (empty), so the copy reads its level back as unknown
		assertEquals(5, first.severity);
		assertEquals(Severity.unknownLevel, copy.severity);
	}

	@Test
	void refusesPoliciesWithoutNameOrWithUnknownCallOrType() {
		Properties noName = spec("MAXTHRESHOLD");
		noName.remove("NAME");
		Properties badCall = spec("MAXTHRESHOLD");
		badCall.setProperty("CALLTYPE", "SHELL");
		assertThrows(FatalException.class, () -> PolicySpec.load("", noName, settings(), rules()));
		assertThrows(FatalException.class, () -> PolicySpec.load("", badCall, settings(), rules()));
		assertThrows(FatalException.class, () -> PolicySpec.load("", spec("AVERAGE"), settings(), rules()));
		Properties external = spec("MINTHRESHOLD");
		external.setProperty("CALLTYPE", "EXTERNAL");
		assertEquals("", PolicySpec.load("", external, settings(), rules()).monitorProgram);
	}

	@Test
	void loadsAndSavesPoliciesWithoutOptionalKeys() {
		Properties p = spec("MAXTHRESHOLD");
		// Without RESET the policy still resets, and saving writes that back as "YES"; the missing
		// DESCRIPTION is saved as an empty string.
		for (String key : List.of("RESET", "DESCRIPTION", "APPLICATION", "VERSION", "POLICY_VERSION")) {
			p.remove(key);
		}
		PolicySpec s = PolicySpec.load("disk.pol", p, settings(), rules());
		assertTrue(s.reset);
		Properties saved = s.toProperties();
		assertEquals("", saved.getProperty("DESCRIPTION"));
		assertEquals("YES", saved.getProperty("RESET"));

		Properties noReset = rule("mem", "10", "15", "major");
		noReset.remove("RESET");
		// A rule without RESET takes its own threshold, 10, as its reset level.
		assertEquals(10.0, ThresholdRule.fromProperties(noReset, true).reset);
	}

	@Test
	void buildsFiltersFromThePerfMap() {
		PolicySpec s = ascending();
		// An empty perf map yields no filters.
		s.perfMap = "";
		assertTrue(s.getFilters().isEmpty());
		PolicySpec t = ascending();
		// the perf map's hidden separator is empty, so each character is an entry: only "=" has one
		t.perfMap = "a=b";
		Map<RouteTemplate, TargetRule> filters = t.getFilters();
		assertEquals(1, filters.size());
		assertEquals("", filters.values().iterator().next().key);
	}

	@Test
	void selectsAscendingThresholdsWithTheirResetLevels() {
		Condition c = ascending().getSettings();
		Map groups = new HashMap();
		// In ascending mode 95 passes both thresholds and the higher one, 90, is chosen. The digit
		// captured by "disk(\d)" is stored in the map under "var1". The value 80 passes only the
		// 70 threshold.
		assertEquals(90.0, c.selectThreshold(95, "disk1", groups).threshold);
		assertEquals("1", groups.get("var1"));
		assertEquals(70.0, c.selectThreshold(80, "disk1", null).threshold);
		// above the reset level of the higher threshold it stays selected
		assertEquals(90.0, c.selectThreshold(87, "disk1", null).threshold);
		// 50 is below both thresholds, and "cpu" matches no rule's object, so both calls give
		// null.
		assertNull(c.selectThreshold(50, "disk1", null));
		assertNull(c.selectThreshold(95, "cpu", null));
	}

	@Test
	void selectsDescendingThresholds() {
		// Descending rules on "mem": threshold 10 with reset 15, and threshold 30 with reset 35.
		Condition c = PolicySpec.load("", spec("MINTHRESHOLD"), settings(),
				rules(rule("mem", "10", "15", "major"), rule("mem", "30", "35", "minor"))).getSettings();
		assertEquals(Condition.descendingMode, c.mode);
		// 5 falls below both thresholds, giving the lower one, 10, and 20 falls below only 30. 12
		// is above 10 but still under its reset of 15, so 10 stays selected. 50 is above every
		// threshold and every reset, giving null.
		assertEquals(10.0, c.selectThreshold(5, "mem", null).threshold);
		assertEquals(30.0, c.selectThreshold(20, "mem", null).threshold);
		assertEquals(10.0, c.selectThreshold(12, "mem", null).threshold);
		assertNull(c.selectThreshold(50, "mem", null));
	}

	@Test
	void readsThresholdRules() {
		// The threshold "1,5", written with a decimal comma, reads as 1.5, and severity "major"
		// maps to 4. The object is a pattern, so "cpu|mem" matches "mem" but not "disk".
		ThresholdRule r = ThresholdRule.fromProperties(rule("cpu|mem", "1,5", "0.5", "major"), true);
		assertEquals("cpu|mem", r.object);
		assertEquals(1.5, r.threshold);
		assertEquals(4, r.severity);
		assertEquals(2, r.duration);
		assertTrue(r.matches("mem", null));
		assertFalse(r.matches("disk", null));

		// An object of "<*>" is stored as an empty string and does not match "mem" in this call. A
		// threshold that is not a number makes fromProperties throw FatalException.
		ThresholdRule any = ThresholdRule.fromProperties(rule("<*>", "3", "3", "2"), false);
		assertEquals("", any.object);
		assertFalse(any.matches("mem", null));
		assertThrows(FatalException.class, () -> ThresholdRule.fromProperties(rule("", "high", "1", "2"), true));
	}

	/**
	 * Milliseconds of a fixed Monday at the given hour and minute in the default time zone. The
	 * seconds are zeroed, but the milliseconds keep those of the current time.
	 */
	static long monday(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
		return c.getTimeInMillis();
	}

	@Test
	void parsesSchedules() {
		PolicySpec s = ascending();
		// the entry separator is hidden (empty), so every character is an entry on its own and none is valid
		s.parseSchedule("1-5 0800 1700");
		assertEquals("1-5 0800 1700", s.getScheduleText());
		assertFalse(s.isActiveAt(monday(10, 0)));

		// "109" is active at 00:05 on that Monday, but not at 00:10 and not at 00:05 on the next
		// day.
		Schedule night = new Schedule("109");
		assertTrue(night.isActiveAt(monday(0, 5)));
		assertFalse(night.isActiveAt(monday(0, 10)));
		assertFalse(night.isActiveAt(monday(0, 5) + 24L * 3600 * 1000));
		Schedule wrapped = new Schedule("790");
		// "790" is active one hour before the Monday's 00:05, that is, late on the Sunday.
		assertTrue(wrapped.isActiveAt(monday(0, 5) - 3600 * 1000));
		// A two-character schedule string makes the constructor throw a RuntimeException.
		assertThrows(RuntimeException.class, () -> new Schedule("12"));
		// a Monday range past midnight reaches into Tuesday morning, not into Monday morning
		Schedule late = new Schedule("195");
		assertTrue(late.isActiveAt(monday(0, 2) + 24L * 3600 * 1000));
		assertFalse(late.isActiveAt(monday(0, 2)));
	}
}
