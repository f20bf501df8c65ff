/*
 * Tests the event-filtering layer. Filter objects built from Properties match PropertyBag events
 * by one attribute against a regular expression, and ListFilter looks node groups up through a
 * replaceable static lookup. EventCollection keeps per-level counts of pending, flagged and idle
 * events in step with its contents, and Policy reads its filter list and forwarding targets from
 * Properties. The helpers set only the fields the tests read, and event sets agentHost to "web"
 * plus the level, so host filters can pick events by level.
 */
package com.britevio.events;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.PropertyBag;
import com.britevio.errors.FatalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventsTest {

	/**
	 * The name is made from the number, and FILTER_NUMBER must parse as an integer, which
	 * refusesIncompleteFilters depends on.
	 */
	static Properties filter(String attribute, String pattern, String number) {
		Properties p = new Properties();
		p.setProperty("NAME", "f" + number);
		p.setProperty("ATTRIBUTE", attribute);
		p.setProperty("PATTERN", pattern);
		p.setProperty("FILTER_NUMBER", number);
		return p;
	}

	static PropertyBag event(String id, int level, boolean acknowledged, boolean flagged) {
		PropertyBag e = new PropertyBag();
		e.state = id;
		e.level = level;
		e.acknowledged = acknowledged;
		e.flagged = flagged;
		e.agentHost = "web" + level;
		e.message = "disk full";
		return e;
	}

	@Test
	void filtersEventsByTheirAttributes() {
		Filter host = Filter.fromProperties(filter("HOST", "web[12]", "3"));
		// A HOST filter reports type 4, and the numbered attribute A_3 below reports type 8.
		assertEquals(4, host.getType());
		// Event a has host web1, which web[12] matches; event b has web3, which it does not.
		assertTrue(host.matchesElement(event("a", 1, false, false)));
		assertFalse(host.matchesElement(event("b", 3, false, false)));
		assertEquals("web[12]", host.toProperties().getProperty("PATTERN"));
		assertTrue(Filter.fromProperties(filter("TEXT", "disk.*", "4")).matchesElement(event("c", 1, false, false)));

		Filter numbered = Filter.fromProperties(filter("A_3", "ops", "5"));
		assertEquals(8, numbered.getType());
		PropertyBag tagged = event("d", 1, false, false);
		tagged.properties.put("", "ops");
		// The numbered attribute reads the property under the empty key, so putting "ops" there
		// makes the event match.
		assertTrue(numbered.matchesElement(tagged));
		assertFalse(numbered.matchesElement(event("e", 1, false, false)));
		// A SOURCE filter with another pattern equals the HOST filter because both have number 3,
		// so equality does not depend on attribute or pattern.
		assertEquals(host, Filter.fromProperties(filter("SOURCE", "x", "3")));

		Filter loaded = Filter.fromProperties(filter("HOST", "x", "2"));
		loaded.loadProperties(filter("TEXT", "y", "2"));
		// The loaded properties have no DESCRIPTION, and toProperties then writes it as an empty
		// string.
		assertEquals("", loaded.toProperties().getProperty("DESCRIPTION"));
	}

	@Test
	void refusesIncompleteFilters() {
		Properties noAttribute = filter("HOST", "x", "1");
		noAttribute.remove("ATTRIBUTE");
		// A missing attribute, an unknown attribute, an invalid pattern and a non-numeric filter
		// number are each rejected with a RuntimeException.
		assertThrows(RuntimeException.class, () -> Filter.fromProperties(noAttribute));
		assertThrows(RuntimeException.class, () -> Filter.fromProperties(filter("COLOUR", "x", "1")));
		assertThrows(RuntimeException.class, () -> Filter.fromProperties(filter("HOST", "(", "1")));
		assertThrows(RuntimeException.class, () -> Filter.fromProperties(filter("HOST", "x", "one")));
	}

	@Test
	void looksNodeGroupsUpInTheSharedLists() {
		Filter groups = Filter.fromProperties(filter("NODEGROUP", "backends", "9"));
		assertTrue(groups instanceof ListFilter);
		PropertyBag e = event("a", 1, false, false);
		e.properties.put("", "db1");
		// With no shared lookup set, the group filter matches any event; with one set, the event's
		// node, taken from the empty-key property, must be in the named list.
		ListFilter.sharedLookup = null;
		assertTrue(groups.matchesElement(e));
		ListFilter.sharedLookup = name -> new ArrayList<>(name.equals("backends") ? List.of("db1") : List.of());
		assertTrue(groups.matchesElement(e));
		e.properties.put("", "web1");
		assertFalse(groups.matchesElement(e));
		// The lookup is static and shared, so it is reset to keep it from leaking into other
		// tests.
		ListFilter.sharedLookup = null;
		assertEquals("backends", groups.toProperties().getProperty("PATTERN"));
	}

	@Test
	void countsEventsPerLevel() {
		EventCollection events = new EventCollection();
		PropertyBag pending = event("p", 3, false, false);
		events.add(pending);
		events.add(event("f", 5, true, true));
		events.add(event("i", 2, true, false));
		events.add(event("zero", 0, false, false));
		// By this data, an unacknowledged event counts as pending, an acknowledged and flagged one
		// as flagged, and an acknowledged unflagged one as idle.
		assertEquals(3, events.highestPendingLevel());
		assertEquals(5, events.highestFlaggedLevel());
		assertEquals(2, events.lowestIdleLevel());
		assertEquals(1, events.idleCountAtLevel(2));
		assertEquals(List.of(pending), new ArrayList<>(events.pendingAtLevel(3)));
		assertEquals(1, events.flaggedAtLevel(5).size());
		assertEquals(1, events.idleAtLevel(2).size());

		assertTrue(events.remove(pending));
		// With the only level-3 pending event removed, the highest pending level falls to 0.
		assertEquals(0, events.highestPendingLevel());
		events.addAll(Arrays.asList(event("p1", 1, false, false), event("p4", 4, false, false)));
		// The lowest pending level is 1 while the level-0 event is still held, so level 0 is not
		// reported as a lowest level.
		assertEquals(1, events.lowestPendingLevel());
		assertEquals(4, events.highestPendingLevel());

		EventCollection more = new EventCollection();
		// Adding a whole collection adds each of its events rather than the collection as one
		// element, so the sizes and counts match.
		more.add(events);
		assertEquals(events.size(), more.size());
		assertEquals(4, more.highestPendingLevel());

		EventCollection hosts = new EventCollection();
		// Only p4 (web4) and f (web5) match web[45], so two events are copied.
		hosts.addFiltered(events, Filter.fromProperties(filter("HOST", "web[45]", "1")));
		assertEquals(2, hosts.size());
		events.clear();
		// clear resets the per-level counts along with the contents.
		assertEquals(0, events.highestFlaggedLevel());

		// events that the collection does not hold change neither its events nor its counts
		EventCollection some = new EventCollection();
		PropertyBag kept = event("k", 2, false, false);
		some.add(kept);
		some.add(event("g", 4, false, false));
		assertFalse(some.removeAll(List.of(event("x", 4, false, false))));
		assertEquals(4, some.highestPendingLevel());
		// retainAll keeps kept, drops g and returns true; y was never held and is not added, and
		// the highest pending level falls from 4 to 2.
		assertTrue(some.retainAll(List.of(kept, event("y", 5, false, false))));
		assertEquals(List.of(kept), new ArrayList<>(some));
		assertEquals(2, some.highestPendingLevel());
	}

	@Test
	void readsPoliciesAndTheirTargets() {
		Properties props = new Properties();
		props.setProperty("NAME", "night");
		props.setProperty("IS_ACTIVE", "true");
		props.setProperty("DESCRIPTION", "night shift");
		props.setProperty("POLICY_VERSION", "1.1");
		// the list separator is hidden (empty), so every character is one filter number
		props.setProperty("FILTER_LIST", "31");
		Properties target = new Properties();
		target.setProperty("TARGET_ID", UUID.randomUUID().toString());
		Properties users = new Properties();
		users.setProperty("ID", "1");
		users.setProperty("TYPE", "USERS");
		users.setProperty("NAMES", "anna");
		Properties mail = new Properties();
		mail.setProperty("TYPE", "MAIL");
		mail.setProperty("NAMES", "ops");
		Policy policy = new Policy("ops", props, target, new ArrayList<>(List.of(users, mail)));

		assertTrue(policy.isActive());
		// The filter ids come back sorted as [1, 3].
		assertEquals(List.of(1, 3), policy.getFilterIds());
		// The USERS names "anna" split one character at a time into a, n, n, a, and listTokens
		// keeps each distinct token once, in order of first appearance.
		assertEquals(List.of("a", "n"), policy.listTokens());
		// toProperties writes the list in List.toString form, "[1, 3]", not in the form it was
		// read.
		assertEquals("[1, 3]", policy.toProperties().getProperty("FILTER_LIST"));
		ForwardTarget added = policy.findFilter();
		// after the ids 1 and 0 (the mail target has none)
		assertEquals(2, added.id);
		// findFilter appended a new entry to the target's filters; removing it leaves the two
		// entries built from users and mail.
		policy.removeFilter(added);
		assertEquals(2, policy.getTarget().getFilters().size());

		ArrayList<Filter> filters = new ArrayList<>(List.of(Filter.fromProperties(filter("HOST", "x", "7"))));
		policy.addFilters(filters);
		assertEquals(List.of(1, 3, 7), policy.getFilterIds());
		policy.removeFilters(filters);
		assertEquals(List.of(1, 3), policy.getFilterIds());

		// The copy has its own target list: findFilter on the copy grows only that list, from 2 to
		// 3.
		Policy copy = policy.copy(policy);
		assertEquals("ops", copy.groupName);
		copy.findFilter();
		assertEquals(2, policy.getTarget().getFilters().size());
		assertEquals(3, copy.getTarget().getFilters().size());

		Properties bare = new Properties();
		bare.setProperty("NAME", "day");
		// A policy without POLICY_VERSION writes "1.0".
		assertEquals("1.0", new Policy("ops", bare, target, new ArrayList<>()).toProperties().getProperty("POLICY_VERSION"));

		props.remove("NAME");
		// A missing NAME, or a TARGET_ID that is not a UUID, makes the constructor throw
		// FatalException.
		assertThrows(FatalException.class, () -> new Policy("ops", props, target, new ArrayList<>()));
		props.setProperty("NAME", "night");
		target.setProperty("TARGET_ID", "no-uuid");
		assertThrows(FatalException.class, () -> new Policy("ops", props, target, new ArrayList<>()));
	}
}
