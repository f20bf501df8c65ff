/*
 * Tests RouteTemplate as a regular-expression matcher that caches templates by their text and
 * exposes the captured groups under generated names, which a failed match clears. It also tests
 * LookupThread, which runs one match on its own thread and sets finished and succeeded flags that
 * the tests read after join.
 */
package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.a.export.LookupThread;
import com.britevio.errors.FatalException;
import com.britevio.errors.FeedException;

import org.junit.jupiter.api.Test;

class RouteTemplateTest {

	@Test
	void matchesTextAndNamesItsGroups() throws Exception {
		RouteTemplate t = RouteTemplate.cached("disk (\\S+) at (\\d+)%");
		// cached returns the very same instance for an equal pattern text, so assertSame holds.
		assertSame(t, RouteTemplate.cached("disk (\\S+) at (\\d+)%"));
		// the template prefix is hidden (empty), so every template is a regular expression
		assertEquals("disk (\\S+) at (\\d+)%", t.getRegex());
		assertTrue(t.matches("disk /var at 97%"));
		assertEquals("/var", t.getValue("var1"));
		assertEquals("97", t.getGroups().get("var2"));
		assertFalse(t.matches("disk /var at many%"));
		assertTrue(t.getGroups().isEmpty());
		// The padded template still matches the bare text, so surrounding whitespace is dropped
		// before compiling, while the newline inside stays part of the pattern.
		assertTrue(new RouteTemplate("  line\none ").matches("line\none"));
	}

	@Test
	void refusesBrokenExpressions() {
		assertThrows(FatalException.class, () -> new RouteTemplate("disk (["));
		// The same broken pattern fails in two ways: the constructor throws FatalException, while
		// cached reports it as FeedException.
		assertThrows(FeedException.class, () -> RouteTemplate.cached("disk (["));
	}

	@Test
	void looksAKeyUpOnItsOwnThread() throws Exception {
		LookupThread hit = new LookupThread(new RouteTemplate("web\\d+"), "web12");
		LookupThread miss = new LookupThread(new RouteTemplate("web\\d+"), "db1");
		hit.start();
		miss.start();
		hit.join(5000);
		miss.join(5000);
		assertTrue(hit.finished && hit.succeeded);
		assertTrue(miss.finished && !miss.succeeded);
	}

	@Test
	void cancelsARunningLookup() throws Exception {
		RouteTemplate slow = new RouteTemplate("web\\d+") {
			@Override
			public boolean matches(String s) {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.onSpinWait();
				}
				return false;
			}
		};
		LookupThread lookup = new LookupThread(slow, "web12");
		lookup.start();
		// The overridden matches only returns once the worker's interrupt flag is set, so cancel
		// has to interrupt the thread; the five-second join bounds the wait.
		lookup.cancel();
		lookup.join(5000);
		assertFalse(lookup.isAlive());
		assertTrue(lookup.finished && !lookup.succeeded);
	}
}
