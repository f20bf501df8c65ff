/*
 * Checks that finalizing a FileLogger with no log file leaves the console stream open. To do so it
 * swaps System.out for a stream that only records close calls.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FileLoggerTest {

	@Test
	void leavesTheConsoleOpenWhenCollected() throws Throwable {
		boolean[] closed = { false };
		PrintStream console = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		});
		PrintStream stdout = System.out;
		System.setOut(console);
		try {
			// a logger without a file writes to the console
			new FileLogger().finalize();
		} finally {
			// System.out is restored in finally, so a failure here cannot leave later tests
			// writing into the dummy stream.
			System.setOut(stdout);
		}
		assertFalse(closed[0]);
	}
}
