/*
 * Checks how SystemChecker names the environment from the system_check and server.info properties.
 * Each combination is read by a freshly loaded copy of the class, so no result depends on an
 * earlier load.
 */
package com.lorvafen.stone.common;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class SystemCheckerTest {

	/** the name a freshly loaded SystemChecker gives under these properties (null: unset) */
	private static String nameWith(String systemCheck, String serverInfo) throws Exception {
		String[] keys = {"system_check", "server.info"};
		String[] values = {systemCheck, serverInfo};
		// Saves the previous values so the finally block restores them, clearing any that were
		// unset, and the JVM properties end as they began.
		String[] saved = {System.getProperty(keys[0]), System.getProperty(keys[1])};
		try {
			for (int i = 0; i < keys.length; i++) {
				if (values[i] == null) System.clearProperty(keys[i]);
				else System.setProperty(keys[i], values[i]);
			}
			URL classes = SystemChecker.class.getProtectionDomain().getCodeSource().getLocation();
			// A null parent and only SystemChecker's own location make a loader that defines the
			// class again rather than reusing the loaded one.
			try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
				return (String) loader.loadClass(SystemChecker.class.getName()).getMethod("getCurrentName").invoke(null);
			}
		} finally {
			for (int i = 0; i < keys.length; i++) {
				if (saved[i] == null) System.clearProperty(keys[i]);
				else System.setProperty(keys[i], saved[i]);
			}
		}
	}

	@Test
	public void tellsTheEnvironmentFromSystemCheckOrServerInfo() throws Exception {
		// The loaded class reports dev under the test setup. With neither property set, or with 0,
		// the name is real. With 2 it is local unless server.info is dev. With 1 it follows
		// server.info, and production maps to real.
		assertEquals("dev", SystemChecker.getCurrentName());
		assertTrue(SystemChecker.isDev());
		assertEquals("real", nameWith(null, null));
		assertEquals("real", nameWith("0", null));
		assertEquals("local", nameWith("2", null));
		assertEquals("local", nameWith("1", "local"));
		assertEquals("dev", nameWith("2", "dev"));
		assertEquals("real", nameWith("1", "production"));
	}
}
