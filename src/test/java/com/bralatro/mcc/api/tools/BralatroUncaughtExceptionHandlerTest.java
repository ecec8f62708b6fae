/*
 * Checks that the crash handler the service installs writes an uncaught exception to the log file
 * and still hands it to the handler that was there before. A recording handler is set first, then
 * the service starts, then a thread throws. The log must hold the exception header and its stack
 * trace, and the recording handler must have seen the exception exactly once.
 */
package com.bralatro.mcc.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bralatro.mcc.api.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** S22: MccService installs the crash handler; an uncaught exception is written to MCC/MCC_UncaughtExceptions.log. */
@RunWith(RobolectricTestRunner.class)
public class BralatroUncaughtExceptionHandlerTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void uncaughtExceptionIsLoggedAndPassedToTheHostsHandler() throws Exception {
		final List<Throwable> host = new ArrayList<Throwable>();
		// This must be set before startService, so the handler the service installs finds this one
		// already in place to pass exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> host.add(e));
		s.startService();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		crashing.start();
		// The uncaught handler runs on the dying thread before it ends, so after join the log has
		// been written and the host list filled.
		crashing.join();

		File log = new File(Environment.getExternalStorageDirectory(), "MCC/MCC_UncaughtExceptions.log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("--- UncaughtException java.lang.IllegalStateException: crash for the log"));
		// This class name appears only if the stack trace is written, since the thrown lambda is
		// defined here.
		assertTrue(text.contains("BralatroUncaughtExceptionHandlerTest"));
		// Exactly one entry shows the exception was passed on once and not swallowed or repeated.
		assertEquals(1, host.size());
	}
}
