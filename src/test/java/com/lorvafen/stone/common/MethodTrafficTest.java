package com.lorvafen.stone.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class MethodTrafficTest {

	@Test
	public void keepsCountMinMaxAverageAndTheSlowestArguments() throws Exception {
		Object[] slowest = {"slow"};
		MethodTraffic traffic = new MethodTraffic(Object.class.getMethod("toString"), new Object[] {"a"}, 10);
		traffic.set(slowest, 40);
		traffic.set(new Object[] {"b"}, 10);
		traffic.set(new Object[] {"c"}, 20);

		assertEquals(4, traffic.getCount());
		assertEquals(10, traffic.getMin());
		assertEquals(40, traffic.getMax());
		assertEquals(20.0, traffic.getAverage(), 0.0001);
		assertSame(slowest, traffic.getArgsOfMax());
	}
}
