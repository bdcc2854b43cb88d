/*
 * Runs the test UserService directly, without a proxy, against the user statements: insert,
 * update, delete, list, row and scalar calls. It checks that a repeated insert surfaces as
 * TransactionError, and which log lines and tracer calls the LOG, NOLOG and TRACE options produce.
 * Each test starts with an emptied table and an empty Recorder. All log4j output is captured
 * through a root appender that is removed again afterwards.
 */
package com.lorvafen.stone.ibatis;

import static org.junit.Assert.*;

import com.lorvafen.stone.exception.TransactionError;
import com.lorvafen.stone.utils.Param;

import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IbatisServiceTest {

	private UserService service = new UserService();
	private StringWriter log = new StringWriter();
	/**
	 * The %c prefix puts the logger name before each message, which the assertions match, e.g.
	 * stone.sql.query.
	 */
	private WriterAppender appender = new WriterAppender(new PatternLayout("%c %m%n"), log);

	@Before
	public void setUp() {
		// Emptied before each test, so the row order, counts and ids below start from a known
		// state.
		service.clear();
		Logger.getRootLogger().addAppender(appender);
		Recorder.calls.clear();
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void runsTheStatementsOfItsNamespace() {
		service.add("kim");
		service.add("lee");
		assertEquals(1, service.rename("lee", "park"));
		List<Param> rows = service.list();
		assertEquals(2, rows.size());
		assertEquals("kim", rows.get(0).get("NAME"));
		assertEquals("park", rows.get(1).get("NAME"));

		Param row = service.find("kim", IBatisOption.LOG);
		assertEquals(rows.get(0).get("ID"), row.get("ID"));
		// A name with no row gives null, not an empty Param.
		assertNull(service.find("lee", IBatisOption.LOG));

		assertEquals(1, service.remove("kim"));
		assertEquals(1, service.count());
	}

	@Test(expected = TransactionError.class)
	public void aFailingStatementIsATransactionError() {
		service.add("kim");
		// The second insert of the same name is expected to fail, and the failure must arrive as
		// TransactionError.
		service.add("kim");
	}

	@Test
	public void logsQueriesAndResults() {
		service.add("kim");
		service.find("kim", IBatisOption.LOG);
		String text = log.toString();
		// The query is logged with its ? placeholders, and the bound values and their Java type
		// names go on their own lines.
		assertTrue(text, text.contains("stone.sql.query row Query      : SELECT id, name FROM users WHERE name = ? AND id > ?"));
		assertTrue(text, text.contains("stone.sql.query row Parameters : [kim, 0]"));
		assertTrue(text, text.contains("stone.sql.query row Types      : [String, Integer]"));
		assertTrue(text, text.contains("stone.sql.result row Result     : {"));
		// LOG alone never calls the tracer.
		assertTrue(Recorder.calls.isEmpty());

		log.getBuffer().setLength(0);
		service.find("kim", IBatisOption.NOLOG);
		// NOLOG writes nothing at all.
		assertEquals("", log.toString());
	}

	@Test
	public void traceHandsTheQueryToTheTracer() {
		service.find("kim", IBatisOption.TRACE);
		// The tracer gets the statement id, the parameter map and the query, with the values and
		// types each joined into one comma-separated string.
		assertEquals("[trace [row, {name=kim, after=0}, SELECT id, name FROM users WHERE name = ? AND id > ?, kim, 0, String, Integer]]",
				Recorder.calls.toString());
		// TRACE still logs the query as well.
		assertTrue(log.toString().contains("row Query"));
	}
}
