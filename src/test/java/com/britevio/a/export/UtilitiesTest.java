/*
 * Tests the export helpers on real files in a temporary folder. ZipArchiver packs a folder and
 * unpacks archives, and FileUtils copies files, empties folders and expands environment variables.
 * The prefix and suffix filters accept files by name, and three multimaps keep values per key.
 * StampedValue stores a value with its name and time, and the two FileLogger classes write daily
 * log files, with the static one also purging old files.
 */
package com.britevio.a.export;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.britevio.alarm.StampedValue;
import com.britevio.errors.StorageException;
import com.britevio.log.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	@TempDir
	Path dir;

	@Test
	void zipsAFolderAndUnzipsIt() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("b.txt"), "beta");
		String zip = dir.resolve("out.zip").toString();
		// The source path ends with a separator here, and with only flat files the archive unpacks
		// to the same two files with the same contents.
		new ZipArchiver().zipDirectory(src.toString() + "/", zip);
		new ZipArchiver().unzip(zip, dir.resolve("copy").toString());
		assertEquals("alpha", Files.readString(dir.resolve("copy/a.txt")));
		assertEquals("beta", Files.readString(dir.resolve("copy/b.txt")));

		// a sub folder's entry lacks its hidden (empty) trailing separator, so it unpacks as a file
		Files.writeString(Files.createDirectories(src.resolve("sub")).resolve("c.txt"), "gamma");
		// The same call without the trailing '/', made once a sub folder exists, must make unzip
		// report StorageException.
		new ZipArchiver().zipDirectory(src.toString(), zip);
		assertThrows(StorageException.class, () -> new ZipArchiver().unzip(zip, dir.resolve("copy2").toString()));

		// another tool's archive: a file in a sub folder, with no entry for the folder
		String plain = dir.resolve("plain.zip").toString();
		// Writes an archive directly with ZipOutputStream, so it holds only the file entry and
		// unzip must create the sub folder itself. ZipOutputStream deflates the 1200-byte text by
		// default.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plain))) {
			out.putNextEntry(new ZipEntry("sub/c.txt"));
			out.write("gamma ".repeat(200).getBytes());
		}
		new ZipArchiver().unzip(plain, dir.resolve("copy3").toString());
		assertEquals("gamma ".repeat(200), Files.readString(dir.resolve("copy3/sub/c.txt")));

		// a damaged entry is reported, not left behind cut short
		byte[] damaged = Files.readAllBytes(Path.of(plain));
		// Flips ten bytes with XOR 0x55 just past the entry's 39-byte local header (30 fixed bytes
		// plus the 9-byte name "sub/c.txt"). This corrupts the compressed data, and unzip must
		// then throw StorageException.
		for (int i = 45; i < 55; i++) {
			damaged[i] ^= 0x55;
		}
		Files.write(Path.of(plain), damaged);
		assertThrows(StorageException.class, () -> new ZipArchiver().unzip(plain, dir.resolve("copy4").toString()));
	}

	@Test
	void copiesAndDeletesFiles() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "alpha").toFile();
		File b = dir.resolve("b.txt").toFile();
		// copyFile creates the target file, which did not exist before the call.
		FileUtils.copyFile(a, b);
		assertEquals("alpha", Files.readString(b.toPath()));
		Path tree = Files.createDirectories(dir.resolve("tree/deep"));
		Files.writeString(tree.resolve("x"), "x");
		// deleteRecursively removes everything inside the folder but keeps the folder itself, as
		// the next two assertions check.
		FileUtils.deleteRecursively(dir.resolve("tree").toString());
		assertTrue(Files.exists(dir.resolve("tree")));
		assertEquals(0, dir.resolve("tree").toFile().list().length);
		// The prefix filter tests the start of the file name and the suffix filter its end, so
		// "a.txt" passes "a" and ".txt" but not "b" or ".log".
		assertTrue(new PrefixFileFilter("a").accept(a) && new SuffixFileFilter(".txt").accept(a));
		assertFalse(new PrefixFileFilter("b").accept(a) || new SuffixFileFilter(".log").accept(a));

		String home = System.getenv("HOME");
		// assumeTrue skips the rest of the test, rather than failing it, when HOME is unset or
		// empty.
		assumeTrue(home != null && !home.isEmpty());
		// the variable markers are hidden (empty): the bare name is replaced
		assertEquals("[" + home + "]", FileUtils.expandEnvVars("[HOME]"));
	}

	@Test
	void keepsValuesPerKey() {
		// ListMultimap keeps insertion order and ignores a second put of the same value under a
		// key, so "k" holds [a, b]. Merging [c] then makes three items.
		ListMultimap lists = new ListMultimap();
		lists.put("k", "a");
		lists.put("k", "a");
		lists.put("k", "b");
		assertEquals(List.of("a", "b"), lists.getList("k"));
		assertTrue(lists.containsItem("k", "b"));
		assertFalse(lists.containsItem("none", "b"));
		lists.mergeList("k", new ArrayList<>(List.of("c")));
		assertEquals(3, lists.getItems("k").size());
		assertFalse(lists.iteratorOf("none").hasNext());

		// MultiValueTreeMap keeps each key's values sorted, so "a" comes first although "b" was
		// put first. addKey makes a key that has no values.
		MultiValueTreeMap sets = new MultiValueTreeMap();
		sets.put("k", "b");
		sets.put("k", "a");
		assertEquals("a", sets.getValues("k").first());
		sets.mergeValues("k", new TreeSet<>(List.of("c")));
		assertTrue(sets.containsEntry("k", "c"));
		sets.addKey("empty");
		assertFalse(sets.valuesIterator("empty").hasNext());

		// NestedSetMap maps a section to keys, and merging a map adds that map's keys ("k3") to
		// the section, for three keys in all. An unknown section contains nothing.
		NestedSetMap sections = new NestedSetMap();
		sections.put("s", "k1");
		sections.put("s", "k2");
		HashMap<String, String> more = new HashMap<>();
		more.put("k3", "v");
		sections.mergeSection("s", more);
		assertTrue(sections.containsEntry("s", "k3"));
		assertEquals(3, sections.getSection("s").size());
		assertFalse(sections.containsEntry("t", "k1"));
	}

	@Test
	void stampsValues() {
		// Round trip: encode puts the name and the milliseconds on a header line before the value,
		// and decode splits them back although the value spans two lines. toString gives
		// "name|time", a newline and then the value.
		StampedValue v = StampedValue.decode(StampedValue.encode("line one\nline two", 1234L, "cpu"));
		assertEquals("cpu", v.name);
		assertEquals(1234L, v.timestamp);
		assertEquals("line one\nline two", v.value);
		assertEquals("cpu|1234\nline one\nline two", v.toString());
		// The time may also be written as yyyy-MM-dd HH:mm:ss. A time that is neither a number nor
		// such a date gives 0, and text without a "name|time" header gives null.
		StampedValue dated = StampedValue.decode("cpu|2026-12-17 10:00:00\n5");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dated.timestamp);
		assertEquals(2026, c.get(Calendar.YEAR));
		assertEquals(0, StampedValue.decode("cpu|soon\n5").timestamp);
		assertNull(StampedValue.decode("no header"));
	}

	@Test
	void writesDailyLogFilesAndPurgesOldOnes() throws Exception {
		// The static logger writes into a folder under target, which is created if absent and left
		// in place after the test. The folder starts with an eight-day-old file and a fresh file,
		// both carrying the logger's prefix.
		File logs = new File("target/test-logs");
		logs.mkdirs();
		File old = new File(logs, "ovo-old.log");
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		File recent = new File(logs, "ovo-recent.log");
		recent.createNewFile();

		// Configuring the logger and writing the first line is expected to remove the
		// eight-day-old prefixed .log file and keep the fresh one.
		FileLogger.configure(logs.getPath(), "ovo-");
		FileLogger.log(1, "static logger line");
		Calendar now = Calendar.getInstance();
		// The daily file name is the prefix, then the date as yyyyMMdd with zero padding, then
		// ".log"; for example, month 3 and day 7 end in "0307".
		String day = String.format("%d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
		File daily = new File(logs, "ovo-" + day + ".log");
		assertTrue(Files.readString(daily.toPath()).contains("static logger line"));
		assertFalse(old.exists());
		assertTrue(recent.exists());

		com.britevio.alarm.FileLogger logger = new com.britevio.alarm.FileLogger(dir.toString(), "mon-");
		// logFormatted puts the argument of each index in place of that index, so "disk 0 at 1"
		// with ["/var", 97] becomes "disk /var at 97".
		logger.logFormatted(1, "disk 0 at 1", new Object[] { "/var", 97 });
		// This level-2 line is expected not to reach the file, as the last assertion checks.
		logger.log(2, "above the threshold");
		File own = new File(dir.toFile(), "mon-" + day + ".log");
		String text = Files.readString(own.toPath());
		assertTrue(text.contains("disk /var at 97"), text);
		assertFalse(text.contains("above the threshold"));
	}
}
