/*
 * Checks MethodTraffic's running figures for one method. It also checks that the static
 * MethodTrafficHandler keeps an exact count when four threads add samples at once.
 */
package com.lorvafen.stone.common;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class MethodTrafficTest {

	@Test
	public void keepsCountMinMaxAverageAndTheSlowestArguments() throws Exception {
		Object[] slowest = {"slow"};
		// The constructor's sample counts as the first. The samples 10, 40, 10 and 20 give a count
		// of 4, min 10, max 40 and an average of 80 / 4 = 20.
		MethodTraffic traffic = new MethodTraffic(Object.class.getMethod("toString"), new Object[] {"a"}, 10);
		traffic.set(slowest, 40);
		traffic.set(new Object[] {"b"}, 10);
		traffic.set(new Object[] {"c"}, 20);

		assertEquals(4, traffic.getCount());
		assertEquals(10, traffic.getMin());
		assertEquals(40, traffic.getMax());
		assertEquals(20.0, traffic.getAverage(), 0.0001);
		// The arguments of the slowest call are kept as the very same array.
		assertSame(slowest, traffic.getArgsOfMax());
	}

	@Test
	public void theHandlerCountsSamplesFromSeveralThreads() throws Exception {
		Method method = Object.class.getMethod("hashCode");
		Callable<Object> calls = () -> {
			for (int i = 0; i < 10000; i++) MethodTrafficHandler.add(method, null, 1);
			return null;
		};
		ExecutorService threads = Executors.newFixedThreadPool(4);
		// Cleared first so the one method timed here is the only entry, read at index 0. Four
		// threads × 10000 adds must give 40000, with no sample lost.
		MethodTrafficHandler.clear();
		try {
			for (Future<Object> run : threads.invokeAll(Collections.nCopies(4, calls))) run.get();
		} finally {
			threads.shutdown();
		}
		assertEquals(40000, MethodTrafficHandler.getList().get(0).getCount());
	}
}
