package com.lorvafen.stone.ibatis;

import static org.junit.Assert.*;

import org.junit.Test;

public class SqlMapperTest {

	@Test
	public void buildsEachSqlmapOfStoneXml() throws Exception {
		// SIMPLE: the "default" connection; JNDI: the driver of the current system (dev in the tests)
		assertEquals("STONE", SqlMapper.getInstance().queryForObject("user.database"));
		assertEquals("DEV", SqlMapper.getInstance("jndi").queryForObject("user.database"));
		assertNull(SqlMapper.getInstance("missing"));
	}
}
