package com.lorvafen.stone.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void readsThePropertiesFileNamedInStoneXml() throws Exception {
		assertEquals("hello", Config.get("test.text"));
		assertEquals("", Config.get("missing"));
		assertEquals("dflt", Config.get("missing", "dflt"));
		assertEquals(42, Config.getInt("test.int"));
		assertEquals(5, Config.getInt("missing", 5));
	}

	@Test
	public void isConfAcceptsOnlyYesValues() throws Exception {
		for (String key : new String[] {"conf.y", "conf.yes", "conf.one", "conf.true"}) {
			assertTrue(key, Config.isConf(key));
		}
		assertFalse(Config.isConf("conf.no"));
		assertFalse(Config.isConf("missing"));
	}

	@Test
	public void anEditedFileIsReadOnTheNextCall() throws Exception {
		File file = new File(Config.class.getClassLoader().getResource("stone.properties").toURI());
		byte[] original = Files.readAllBytes(file.toPath());
		long modified = file.lastModified();
		assertEquals("", Config.get("test.edited"));
		try {
			Files.write(file.toPath(), (new String(original, "ISO-8859-1") + "test.edited=after\n").getBytes("ISO-8859-1"));
			file.setLastModified(modified + 2000);
			assertEquals("after", Config.get("test.edited"));
		} finally {
			Files.write(file.toPath(), original);
			file.setLastModified(modified + 4000);
		}
		assertEquals("", Config.get("test.edited"));
	}
}
