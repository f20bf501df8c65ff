/*
 * Tests OVOMsi's event forwarding and config loading, and SyncThread's licence key checks,
 * building both classes without their constructors and setting only the fields each test needs.
 * forwarded captures standard output while sendEvents runs, because each sent event is printed as
 * a "JOpc write:" line; it returns those lines and adds the returned ids to the caller's list. A
 * TimestampStore kept under the SyncThread's login holds the latest start time sent, so later
 * calls skip older events and events that were already sent.
 */
package com.britevio.boom.ovo;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.PropertyBag;
import com.britevio.log.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

class OVOMsiTest {

	/** OVOMsi's constructor reads a hidden state folder and SyncThread's runs the licence check: both are skipped */
	static <T> T withoutConstructor(Class<T> type) throws Exception {
		// allocateInstance creates an object with every field at its default and runs no
		// constructor or field initialiser, which is why forwarder sets states by hand.
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return type.cast(((Unsafe) field.get(null)).allocateInstance(type));
	}

	static OVOMsi forwarder() throws Exception {
		OVOMsi forwarder = withoutConstructor(OVOMsi.class);
		forwarder.states = new HashMap<>();
		return forwarder;
	}

	/** the login names the state file, which OVOMsi keeps under its node and login */
	static SyncThread wiper(Path login) throws Exception {
		SyncThread wiper = withoutConstructor(SyncThread.class);
		wiper.login = login.toString();
		return wiper;
	}

	static PropertyBag event(String id, long time, int severity) {
		PropertyBag e = new PropertyBag();
		e.state = id;
		e.startTime = time;
		e.priority = severity;
		e.message = "disk full " + id;
		// every hidden text property reads this one entry; the key relation needs its '<'
		e.properties.put("", "rel<1");
		return e;
	}

	static List<String> forwarded(OVOMsi forwarder, SyncThread wiper, List<String> ids, PropertyBag... events) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// System.out is restored in finally, so a failing sendEvents does not leave output
			// captured for later tests.
			ids.addAll(forwarder.sendEvents(new ArrayList<>(Arrays.asList(events)), "boom1", wiper));
		} finally {
			System.setOut(stdout);
		}
		return out.toString().lines().filter(line -> line.startsWith("JOpc write:")).collect(Collectors.toList());
	}

	@Test
	void forwardsNewEventsOnceInTimeOrder(@TempDir Path dir) throws Exception {
		OVOMsi forwarder = forwarder();
		SyncThread wiper = wiper(dir.resolve("ann"));

		List<String> ids = new ArrayList<>();
		// Events go out in start-time order, m2 at 1000 before m1 at 2000; priority -1 is written
		// as severity=32 and priority 4 as severity=128.
		List<String> sent = forwarded(forwarder, wiper, ids, event("m1", 2000, 4), event("m2", 1000, -1));
		assertEquals(List.of("m2", "m1"), ids);
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).contains("msgid=m2") && sent.get(0).contains("severity=32"), sent.get(0));
		assertTrue(sent.get(1).contains("msgid=m1") && sent.get(1).contains("severity=128"), sent.get(1));
		assertTrue(sent.get(1).contains("msgKeyRelation=rel<1") && sent.get(1).contains("logOnly=1"), sent.get(1));
		// The store now holds the latest start time sent, 2000.
		assertEquals(2000, new TimestampStore(wiper.login).getTimestamp());

		ids.clear();
		// m3 is older than the stored 2000 and m1 was already sent, so only m4 is written, with
		// priority 0 as severity=4, yet the ids of all three are returned.
		sent = forwarded(forwarder, wiper, ids, event("m3", 1500, 1), event("m1", 2000, 4), event("m4", 2000, 0));
		assertEquals(List.of("m3", "m1", "m4"), ids);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).contains("msgid=m4") && sent.get(0).contains("severity=4"), sent.get(0));

		// An empty list sends nothing and returns no ids.
		assertTrue(forwarder.sendEvents(new ArrayList<>(), "boom1", wiper).isEmpty());
	}

	@Test
	void loadsTheReadmeConfigWithItsLogFolder(@TempDir Path dir) throws Exception {
		// every key is the same hidden one, so one value serves as mode, level, log folder and purge ("0" + minutes)
		Path config = Files.writeString(dir.resolve("ovo.properties"), "=02\n");
		OVOMsi forwarder = forwarder();
		// loadConfig sets the static FileLogger to the configured folder, so these checks read
		// settings that are shared across the whole test run.
		forwarder.loadConfig(config.toString());
		FileLogger.setLevel(1);
		assertEquals(2, forwarder.mode);
		// the folder does not exist here, so no log file is written
		assertEquals("02", FileLogger.getLogDirectory());
		assertEquals("", FileLogger.getPrefix());
	}

	@Test
	void stopsAtAKeyRelationWithoutItsMarker(@TempDir Path dir) throws Exception {
		OVOMsi forwarder = forwarder();
		SyncThread wiper = wiper(dir.resolve("bob"));
		PropertyBag plain = event("m9", 10, 2);
		plain.properties.clear();
		// Without the entry that holds '<', splitting the key relation runs past the end of the
		// text, and sendEvents throws StringIndexOutOfBoundsException.
		assertThrows(StringIndexOutOfBoundsException.class, () -> forwarder.sendEvents(new ArrayList<>(List.of(plain)), "boom1", wiper));
	}

	@Test
	void refusesMadeUpLicenceKeys() {
		String madeUp = "AAAA-BBBB-CCCC-DDDD-EEEE-FFFF-GGGG-HHHH-IIII";
		// parseLicense returns {0, 0L} for a key that does not verify, for a short string and for
		// null, and verifyKey returns false for both kinds of bad key.
		assertArrayEquals(new Object[] { 0, 0L }, SyncThread.parseLicense("host-a", madeUp));
		assertArrayEquals(new Object[] { 0, 0L }, SyncThread.parseLicense("host-a", "short"));
		assertArrayEquals(new Object[] { 0, 0L }, SyncThread.parseLicense("host-a", null));
		assertFalse(SyncThread.verifyKey("host-a", madeUp, "L1"));
		assertFalse(SyncThread.verifyKey("host-a", "too-short", "L1"));
	}
}
