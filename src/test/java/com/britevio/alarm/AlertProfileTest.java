/*
 * Tests Profile and its AlertRule conditions as read from and written to Properties. alert builds
 * one rule's keys, and profile builds a profile holding two such rules. The tests check parsed
 * values, a round trip through toProperties, copies with fresh ids, rejection of bad input,
 * lookups in the ConditionSet, text and node matching, and the expansion of wildcard parts.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.errors.FatalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AlertProfileTest {

	/**
	 * SUPP_TIME "3m" means three minutes, which is 180 seconds. NODE and TEXT are regular
	 * expressions that matches() tests against.
	 */
	static Properties alert(String id, String node, String text) {
		Properties p = new Properties();
		p.setProperty("CONDITION_ID", id);
		p.setProperty("C_DESCRIPTION", "disk full");
		p.setProperty("NODE", node);
		p.setProperty("APPLICATION", "app");
		p.setProperty("OBJECT", "obj");
		p.setProperty("SEVERITY", "major");
		p.setProperty("", "grp");
		p.setProperty("TEXT", text);
		p.setProperty("ACTIONTYPE", "SEND");
		p.setProperty("SUPP_TIME", "3m");
		p.setProperty("SUPP_COUNT", "4");
		p.setProperty("SET_SEVERITY", "critical");
		p.setProperty("ACKKEY", "<$AGENT_HOST>");
		p.setProperty("HELPTEXT", "see runbook");
		p.setProperty("HELPTEXT_ID", id + "-help");
		return p;
	}

	static Profile profile() {
		Properties props = new Properties();
		props.setProperty("NAME", "logs");
		props.setProperty("DESCRIPTION", "log watch");
		// INTERVAL "2m" becomes a timeout of 120, and the bare SUPP_TIME "5" counts minutes here,
		// so it becomes 300.
		props.setProperty("INTERVAL", "2m");
		props.setProperty("CALLTYPE", "EXEC");
		props.setProperty("MONPROG", " tail -f x ");
		props.setProperty("SUPP_TIME", "5");
		props.setProperty("SUPP_COUNT", "2");
		props.setProperty("POLICY_DISABLE_SCHEDULE", "12:00");
		Properties conditions = new Properties();
		// A random UUID gives each profile's condition set an id of its own.
		conditions.setProperty("CONDITION_ID", UUID.randomUUID().toString());
		ArrayList<Properties> alerts = new ArrayList<>();
		alerts.add(alert("a-1", "web\\d", "disk .* full"));
		alerts.add(alert("a-2", "db", "down"));
		return Profile.fromProperties("logs.pol", props, conditions, alerts);
	}

	@Test
	void readsWritesAndCopiesAProfile() {
		Profile p = profile();
		assertEquals("logs", p.profileId);
		assertEquals(120, p.timeout);
		// MONPROG is stored trimmed.
		assertEquals("tail -f x", p.command);
		assertEquals(300, p.suppTime);
		assertEquals("12:00", p.getScheduleText());
		assertEquals(2, p.getConditions().getConditions().size());

		// toProperties writes the schedule back and adds the not-new flag as "false". Reading the
		// result again keeps suppTime and timeout.
		Properties written = p.toProperties();
		assertEquals("12:00", written.getProperty("POLICY_DISABLE_SCHEDULE"));
		assertEquals("false", written.getProperty(SchedulePolicy.notNewKey));
		Profile read = Profile.fromProperties("logs.pol", written, p.getConditions().toProperties(), new ArrayList<>());
		assertEquals(p.suppTime, read.suppTime);
		assertEquals(p.timeout, read.timeout);

		// copyWithNewIds keeps a name that starts with the old one but gives the set and each rule
		// fresh ids. Rule contents, such as the text and the 180-second suppression, carry over.
		Profile copy = p.copyWithNewIds(p);
		assertTrue(copy.profileId.startsWith("logs"));
		assertNotEquals(p.getConditions().uuid, copy.getConditions().uuid);
		AlertRule original = (AlertRule) p.getConditions().getConditions().get(0);
		AlertRule copied = (AlertRule) copy.getConditions().getConditions().get(0);
		assertNotEquals(original.conditionId, copied.conditionId);
		assertEquals(original.text, copied.text);
		assertEquals(180, copied.suppressSeconds);
	}

	@Test
	void refusesProfilesWithoutNameOrWithUnknownCallType() {
		Properties props = new Properties();
		// With no NAME, or with a CALLTYPE other than the known ones (SHELL here), fromProperties
		// throws FatalException.
		assertThrows(FatalException.class, () -> Profile.fromProperties("", props, new Properties(), new ArrayList<>()));
		props.setProperty("NAME", "x");
		props.setProperty("CALLTYPE", "SHELL");
		assertThrows(FatalException.class, () -> Profile.fromProperties("", props, new Properties(), new ArrayList<>()));
	}

	@Test
	void findsConditionsOfASet() {
		ConditionSet set = profile().getConditions();
		// findCondition and indexOfCondition look rules up by conditionId, giving null and -1 for
		// an absent id.
		assertEquals("a-2", set.findCondition("a-2").conditionId);
		assertNull(set.findCondition("a-3"));
		assertEquals(1, set.indexOfCondition("a-2"));
		assertEquals(-1, set.indexOfCondition("a-3"));
		// stripBrackets drops two leading and one trailing character behind hidden (empty) brackets
		assertEquals(java.util.Set.of(""), set.getConditionIds());
	}

	@Test
	void readsAndMatchesAlertRules() throws Exception {
		// The rule's own SUPP_TIME and SUPP_COUNT give 180 and 4. Below, an unreadable SUPP_TIME
		// gives 0 rather than the 60 that is passed in.
		AlertRule r = AlertRule.fromProperties(alert("a-1", "web\\d", "disk .* full"), "logs", 0, 0);
		assertEquals(180, r.suppressSeconds);
		assertEquals(4, r.suppressCount);
		assertEquals("critical", r.setSeverity);
		assertTrue(r.negation);
		// the rule's parts join with hidden (empty) separators: node, extra, application, object, severity
		assertTrue(r.matches("disk /var full", "web1grpappobjmajor"));
		// Both the text and the joined node string must match, so a different text, or node "db"
		// against the pattern "web\d", fails.
		assertFalse(r.matches("disk /var ok", "web1grpappobjmajor"));
		assertFalse(r.matches("disk /var full", "dbgrpappobjmajor"));

		Properties stop = alert("a-3", "db", "x");
		// ACTIONTYPE is compared regardless of case, so "stop" sets stopFlag. The unknown severity
		// name "loud" leaves setSeverity null.
		stop.setProperty("ACTIONTYPE", "stop");
		stop.setProperty("SUPP_TIME", "soon");
		stop.setProperty("SET_SEVERITY", "loud");
		AlertRule stopRule = AlertRule.fromProperties(stop, "logs", 60, 1);
		assertTrue(stopRule.stopFlag);
		assertEquals(0, stopRule.suppressSeconds);
		assertNull(stopRule.setSeverity);
	}

	@Test
	void savesAndCopiesRulesWithoutOptionalKeys() throws Exception {
		Properties p = alert("a-5", "db", "x");
		// Removing the optional keys must not break loading. Saving then writes empty strings for
		// the missing description and ack key, and a clone keeps setSeverity null.
		for (String key : List.of("C_DESCRIPTION", "ACKKEY", "HELPTEXT", "HELPTEXT_ID", "", "ACTIONTYPE", "SET_SEVERITY")) {
			p.remove(key);
		}
		AlertRule r = AlertRule.fromProperties(p, "logs", 0, 0);
		assertFalse(r.stopFlag);
		Properties saved = r.toProperties();
		assertEquals("", saved.getProperty("C_DESCRIPTION"));
		assertEquals("", saved.getProperty("ACKKEY"));
		assertNull(r.clone().setSeverity);
	}

	@Test
	void expandsWildcardCombinations() throws Exception {
		Properties p = alert("a-4", "db", "x");
		p.setProperty("APPLICATION", "<*>");
		p.setProperty("", "<*>");
		// With both the application and the extra part set to "<*>", expansion yields a single
		// combination, which is "<*><*>".
		assertEquals(1, AlertRule.fromProperties(p, "logs", 0, 0).expandCombinations().size());
		assertTrue(AlertRule.fromProperties(p, "logs", 0, 0).expandCombinations().contains("<*><*>"));
	}
}
