/*
 * Round-trip tests for the encrypted stream pair: each test writes through EncryptedOutputStream
 * into memory with wire, then reads the same bytes back through EncryptedInputStream in the order
 * they were written. They cover Handler objects that write themselves with handle and rebuild with
 * request, PropertyBag's length limits and skipped empty properties, plain values, length-prefixed
 * blocks that end at a negative length, refusal of damaged input, and TextCodec's two encodings.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WireTest {

	interface Writer {
		void write(EncryptedOutputStream out) throws IOException;
	}

	/**
	 * The output is closed before its bytes are taken, so anything it still buffers is flushed;
	 * the reader works on a copy and sees no later writes.
	 */
	static EncryptedInputStream wire(Writer writer) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EncryptedOutputStream out = new EncryptedOutputStream(bytes);
		writer.write(out);
		out.close();
		return new EncryptedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Fills each field the tests check, including a non-ASCII character in the message and a
	 * newline inside the entry, so text encoding and line handling are both exercised.
	 */
	static PropertyBag bag() {
		PropertyBag bag = new PropertyBag();
		bag.state = "0f6e6a4e-uid";
		bag.subject = "BOOM Server";
		bag.message = "disk full on /var \u00e9";
		bag.agentHost = "web1";
		bag.node = "web1.example";
		bag.priority = 4;
		bag.startTime = 1000L;
		bag.endTime = 2000L;
		bag.value = 97.5;
		bag.acknowledged = true;
		bag.entries.add("x|note\nfirst");
		bag.properties.put("1", "owner=ops");
		return bag;
	}

	@Test
	void sendsUsersRolesAndItemsOverTheWire() throws IOException {
		User user = User.create();
		user.login = "Ann";
		user.email = "ann@example.org";
		Role role = Role.create();
		role.setName("operators");
		ArrayList<RightEntry> rights = new ArrayList<>();
		rights.add(new RightEntry("acknowledge", 3, 2));
		role.setRights(rights);
		HashMap<String, String> values = new HashMap<>();
		// Category takes its id from the entry under the empty key, parsed from "12" into the
		// number checked later.
		values.put("", "12");
		values.put("NAME", "Disks");
		values.put("DESCRIPTION", "disk checks");
		Category category = new Category(values);
		AgentRecord record = AgentRecord.create("agent-7", "linux", "ann", "POLICY");
		ActionSettings action = ActionSettings.createDefault();
		action.call = "restart.sh";

		EncryptedInputStream in = wire(out -> {
			user.handle(out);
			role.handle(out);
			category.handle(out);
			record.handle(out);
			action.handle(out);
		});
		// Reads must follow the write order exactly (user, role, category, record, action), or
		// each object would consume the wrong bytes.
		User u = (User) new User().request(in);
		Role r = (Role) Role.create().request(in);
		Category c = new Category(new HashMap());
		c.request(in);
		AgentRecord a = (AgentRecord) new AgentRecord().request(in);
		ActionSettings s = ActionSettings.createDefault();
		s.request(in);

		// The login was sent as "Ann" and comes back as "ann", so it is lower-cased on the way
		// through.
		assertEquals("ann", u.login);
		assertEquals("ann@example.org", u.email);
		assertEquals(user.id, u.id);
		assertEquals("operators", r.getName());
		assertEquals("acknowledge", r.getRights().get(0).getName());
		assertEquals(2, r.getRights().get(0).getLevel());
		assertEquals(12, c.id);
		assertEquals("Disks", c.name);
		assertEquals(record, a);
		assertEquals(record.getUuidText(), a.getUuidText());
		assertEquals("restart.sh", s.call);
		assertEquals(action.sessionId, s.sessionId);
	}

	@Test
	void comparesRecordsAndFillsMissingSettings() {
		HashSet<AgentRecord> agents = new HashSet<>();
		agents.add(AgentRecord.create("agent-7", "linux", "ann", "POLICY"));
		// Records that differ only in the user argument are equal inside a HashSet, while a
		// different agent id is not, so equals and hashCode leave the user out.
		assertTrue(agents.contains(AgentRecord.create("agent-7", "linux", "bob", "POLICY")));
		assertFalse(agents.contains(AgentRecord.create("agent-8", "linux", "ann", "POLICY")));
		assertEquals(new PropertyBag(), new PropertyBag());
		assertNotEquals(new PropertyBag(), bag());

		ActionSettings bare = new ActionSettings(new Properties());
		// Settings built from empty Properties fill missing keys with empty strings, both when
		// exported and in a clone.
		assertEquals("", bare.toProperties().getProperty(ActionSettings.callKey));
		assertEquals("", bare.clone().optionalParams);
	}

	@Test
	void sendsRecordsWithTheirProperties() throws IOException {
		PropertyBag bag = bag();
		bag.properties.put("2", "x".repeat(2000));
		bag.properties.put("3", "");
		bag.message = "m".repeat(300);
		PropertyBag read = new PropertyBag();
		read.readProperties(wire(bag::writeProperties));
		assertEquals(bag.state, read.state);
		// The 300-character message arrives cut to 255 characters.
		assertEquals(255, read.message.length());
		assertEquals("web1", read.getAgentHost());
		assertEquals(4, read.getPriority());
		assertEquals(97.5, read.getValue());
		assertTrue(read.isAcknowledged());
		assertTrue(read.isCleared());
		assertEquals(bag.entries, read.entries);
		assertEquals("owner=ops", read.properties.get("1"));
		// The 2000-character property comes back as 1021 characters, and the empty one is not sent
		// at all.
		assertEquals(1021, read.properties.get("2").length());
		assertFalse(read.properties.containsKey("3"));

		PropertyBag plain = bag();
		PropertyBag base = new PropertyBag();
		// The plain write and read pair carries the full message with its accented character, but
		// no properties, unlike writeProperties.
		base.read(wire(plain::write));
		assertEquals("disk full on /var \u00e9", base.getMessage());
		assertEquals(2000L, base.getEndTime());
		assertTrue(base.properties.isEmpty());
	}

	@Test
	void carriesValuesBlocksAndFiles(@TempDir Path dir) throws IOException {
		File source = dir.resolve("in.bin").toFile();
		byte[] data = new byte[2500];
		// The cast keeps the low eight bits, so the bytes cycle through every value, and any
		// dropped or shifted byte in the copied file shows up.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(source.toPath(), data);
		EncryptedInputStream in = wire(out -> {
			out.writeString("cached");
			// The same string is written twice; after the second read cacheHits is 1, so the
			// repeat is served from the reader's cache.
			out.writeString("cached");
			out.writeEncryptedString("");
			out.writeInt(-7);
			out.writeLong(1L << 40);
			out.writeDouble(0.25);
			out.writeBoolean(true);
			out.writeBlock(new byte[] { 1, 2, 3 });
			try (FileInputStream fis = new FileInputStream(source)) {
				out.writeStream(fis);
			}
		});
		assertEquals("cached", in.readString());
		assertEquals("cached", in.readString());
		assertEquals(1, in.cacheHits);
		assertEquals("", in.readEncryptedString());
		assertEquals(-7, in.readInt());
		assertEquals(1L << 40, in.readLong());
		assertEquals(0.25, in.readDouble());
		assertTrue(in.readBoolean());
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readByteBlock("block"));
		File target = dir.resolve("sub/out.bin").toFile();
		// The target sits in a sub folder that does not exist yet, so saveToFile has to create
		// parent folders.
		in.saveToFile(target.getPath());
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	void savesBlocksOfAnyLengthAndRefusesCutOnes(@TempDir Path dir) throws IOException {
		// Hand-built as length-prefixed chunks of 3 and 1024 bytes ended by -1; the saved file is
		// 3 + 1024 = 1027 bytes, so a short first chunk is not taken as the end.
		EncryptedInputStream in = wire(out -> {
			out.writeInt(3);
			out.writeRaw(new byte[] { 1, 2, 3 });
			out.writeInt(1024);
			out.writeRaw(new byte[1024]);
			out.writeInt(-1);
		});
		File target = dir.resolve("short-first.bin").toFile();
		in.saveToFile(target.getPath());
		assertEquals(1027, target.length());

		// cut announces 10 bytes but supplies only 3, so saveToFile and readByteBlock both have to
		// fail with IOException, and saveToFile must leave no partial file behind.
		Writer cut = out -> {
			out.writeInt(10);
			out.writeRaw(new byte[] { 1, 2, 3 });
		};
		assertThrows(IOException.class, () -> wire(cut).saveToFile(dir.resolve("cut.bin").toString()));
		assertFalse(Files.exists(dir.resolve("cut.bin")));
		assertThrows(IOException.class, () -> wire(cut).readByteBlock("cut"));
	}

	@Test
	void refusesDamagedStrings() throws IOException {
		// A negative length, a length of 9000000 and eight arbitrary bytes offered as encrypted
		// text must each be refused with IOException, not turned into a string.
		assertThrows(IOException.class, () -> wire(out -> out.writeInt(-5)).readEncryptedString());
		assertThrows(IOException.class, () -> wire(out -> out.writeInt(9000000)).readString());
		assertThrows(IOException.class, () -> wire(out -> {
			out.writeInt(8);
			out.writeRaw(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		}).readEncryptedString());
	}

	@Test
	void encodesTextInBase64AndInDigits() {
		String code = TextCodec.encodeBase64("licence holder \u00e9");
		assertNotEquals("licence holder \u00e9", code);
		assertEquals("licence holder \u00e9", TextCodec.decode(code));
		// Text that is not valid Base64 decodes to the empty string rather than throwing.
		assertEquals("", TextCodec.decode("not-base64!"));
		// Each character becomes three digits, so "AB" gives "370" followed by "371", and the
		// empty string stays empty.
		assertEquals("370371", TextCodec.encodeOffset("AB"));
		assertEquals("", TextCodec.encodeOffset(""));
	}
}
