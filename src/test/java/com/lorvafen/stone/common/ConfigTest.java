/*
 * Checks Config against the stone.xml and stone.properties on the test classpath. It covers plain
 * and defaulted lookups, yes-style flags, and rereading the properties once their modification
 * time changes. It also runs lookups while a reload is going on, and loads everything afresh from
 * a jar in a directory whose name contains a space. The reload tests rewrite the real resource
 * file and always put its bytes back. They then move its timestamp forward again, so the restored
 * content is read on the next call.
 */
package com.lorvafen.stone.common;

import static org.junit.Assert.*;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.lorvafen.stone.ibatis.SqlMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Resolves a classpath resource to its file on disk so the tests can rewrite it. This works
	 * only while resources sit in a directory, not inside a jar.
	 */
	private static File resource(String name) throws Exception {
		return new File(Config.class.getClassLoader().getResource(name).toURI());
	}

	/**
	 * The jar or directory a class was loaded from, used to build a class path for a separate
	 * loader.
	 */
	private static URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	@Test
	public void readsThePropertiesFileNamedInStoneXml() throws Exception {
		assertEquals("hello", Config.get("test.text"));
		// A missing key reads as an empty string, not null. The two-argument forms return their
		// default instead.
		assertEquals("", Config.get("missing"));
		assertEquals("dflt", Config.get("missing", "dflt"));
		assertEquals(42, Config.getInt("test.int"));
		assertEquals(5, Config.getInt("missing", 5));
	}

	@Test
	public void isConfAcceptsOnlyYesValues() throws Exception {
		// Every listed key must read as on, while conf.no and an absent key read as off. The
		// values themselves live in the test stone.properties.
		for (String key : new String[] {"conf.y", "conf.yes", "conf.one", "conf.true"}) {
			assertTrue(key, Config.isConf(key));
		}
		assertFalse(Config.isConf("conf.no"));
		assertFalse(Config.isConf("missing"));
	}

	@Test
	public void anEditedFileIsReadOnTheNextCall() throws Exception {
		File file = resource("stone.properties");
		byte[] original = Files.readAllBytes(file.toPath());
		long modified = file.lastModified();
		assertEquals("", Config.get("test.edited"));
		try {
			// ISO-8859-1 maps each byte to one char and back, so the original bytes survive the
			// round trip unchanged and only the new line is appended.
			Files.write(file.toPath(), (new String(original, "ISO-8859-1") + "test.edited=after\n").getBytes("ISO-8859-1"));
			// Puts the time 2000 ms past the recorded one, so it differs from what Config saw last
			// even on a file system with coarse timestamps.
			file.setLastModified(modified + 2000);
			assertEquals("after", Config.get("test.edited"));
		} finally {
			Files.write(file.toPath(), original);
			// Moves the time a further 2000 ms on, past the edited one, so the next lookup rereads
			// the restored file and test.edited is empty again.
			file.setLastModified(modified + 4000);
		}
		assertEquals("", Config.get("test.edited"));
	}

	@Test
	public void lookupsDuringAReloadStillFindTheValues() throws Exception {
		File file = resource("stone.properties");
		long modified = file.lastModified();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		Callable<String> lookup = () -> Config.get("test.text");
		try {
			for (int i = 1; i <= 20; i++) {
				// Each round moves the timestamp 2000 ms further (round 3 gives +6000 ms), so a
				// reload can start while four lookups run at once. Every lookup must still see
				// hello.
				file.setLastModified(modified + i * 2000);
				for (Future<String> value : threads.invokeAll(Collections.nCopies(4, lookup))) {
					assertEquals("hello", value.get());
				}
			}
		} finally {
			threads.shutdown();
		}
	}

	@Test
	public void stoneXmlIsReadFromAJarAndThePropertiesFromAPathWithSpaces() throws Exception {
		// A directory name with a space in it, so the properties file has to be found at a path
		// that contains one.
		File dir = folder.newFolder("with spaces");
		Files.copy(resource("stone.properties").toPath(), new File(dir, "stone.properties").toPath());
		File jar = new File(dir, "conf.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("stone.xml"));
			out.write(Files.readAllBytes(resource("stone.xml").toPath()));
		}
		// The jar holds only stone.xml and the directory holds stone.properties. The other entries
		// are where Config, this test, JDOM, iBatis and H2 were loaded from.
		URL[] classpath = {jar.toURI().toURL(), dir.toURI().toURL(), location(Config.class), location(ConfigTest.class),
				location(SAXBuilder.class), location(SqlMapClient.class), location(org.h2.Driver.class)};
		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		// With the platform loader as parent, the application class path is hidden, so Config and
		// the rest are defined anew from the list above and their static state starts fresh.
		try (URLClassLoader loader = new URLClassLoader(classpath, ClassLoader.getPlatformClassLoader())) {
			thread.setContextClassLoader(loader); // iBatis loads its own classes and the sqlmap files through it
			// The calls go through reflection because classes from this loader are distinct from
			// the ones this test was compiled against.
			assertEquals("hello", loader.loadClass(Config.class.getName()).getMethod("get", String.class).invoke(null, "test.text"));
			assertTrue(loader.loadClass(MethodTrafficHandler.class.getName()).getField("isEnabled").getBoolean(null));
			assertNotNull(loader.loadClass(SqlMapper.class.getName()).getMethod("getInstance").invoke(null));
		} finally {
			// Puts the original context loader back, so later tests do not resolve through the
			// closed loader.
			thread.setContextClassLoader(context);
		}
	}
}
