package com.britevio.a.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectionRewriterTest {

	@Test
	void rewritesAChosenFileIntoItsFolder(@TempDir Path dir) throws Exception {
		// what main does after the chooser: the output folder is the file's own (its name part is hidden)
		Field outputDir = SectionRewriter.class.getDeclaredField("outputDir");
		outputDir.setAccessible(true);
		outputDir.set(null, dir.toFile());
		Path in = Files.writeString(dir.resolve("hosts_a.cfg"), "alpha one\nbeta two\nwhile_ x\ngamma three\n");
		SectionRewriter.rewriteFile(in.toFile());

		// the hidden ending of the output name is empty; the rule tables are empty, so their rows are dropped
		File out = dir.resolve("hosts").toFile();
		assertTrue(out.exists());
		List<String> rows = Files.readAllLines(out.toPath()).stream().filter(row -> !row.isEmpty()).collect(Collectors.toList());
		assertEquals(List.of("alpha one", "beta two", "gamma three"), rows);
	}
}
