/*
 * Checks the proxy returned by toProxyInstance. @Transactionable methods commit or roll back as a
 * whole, and a nested one joins the outer transaction. The processor hooks wrap the call, and
 * @Nolog methods stay out of the interceptor log. Every proxied call, inner ones included, is
 * counted in MethodTrafficHandler. Each test empties the table through a plain service and resets
 * both the Recorder and the traffic list.
 */
package com.lorvafen.stone.ibatis;

import static org.junit.Assert.*;

import com.lorvafen.stone.common.MethodTraffic;
import com.lorvafen.stone.common.MethodTrafficHandler;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransactionableProxyTest {

	private UserService service = new UserService().toProxyInstance();
	private StringWriter log = new StringWriter();
	private WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

	@Before
	public void setUp() {
		new UserService().clear();
		// Captures only IBatisInteceptor's logger, with a bare message layout.
		Logger.getLogger(IBatisInteceptor.class).addAppender(appender);
		Recorder.calls.clear();
		MethodTrafficHandler.clear();
	}

	@After
	public void tearDown() {
		Logger.getLogger(IBatisInteceptor.class).removeAppender(appender);
	}

	private void assertNames(String names) {
		// Strips ids and braces so rows compare by name alone, e.g. [{ID=1, NAME=kim}] becomes
		// [NAME=kim].
		assertEquals(names, new UserService().list().toString().replaceAll("ID=\\d+, |\\{|\\}", ""));
	}

	@Test
	public void commitsOnSuccess() {
		service.addAll("kim", "lee");
		assertNames("[NAME=kim, NAME=lee]");
		assertTrue(log.toString(), log.toString().contains("Transaction Committed"));
	}

	@Test
	public void rollsBackAndRethrowsTheMethodsOwnException() {
		try {
			service.addThenFail("kim");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("failed after kim", e.getMessage());
		}
		// The kim insert was undone, and the method's own IllegalStateException reached the caller
		// unwrapped. The prev hook is the first recorded call and post the last, even though the
		// method failed.
		assertNames("[]");
		assertEquals("prev addThenFail", Recorder.calls.get(0));
		assertEquals("post addThenFail", Recorder.calls.get(Recorder.calls.size() - 1));
	}

	@Test
	public void theProxyOfANamedServiceQueriesThatSqlmap() {
		// A service named jndi queries through that sqlmap, which reports DEV in the tests.
		UserService named = new UserService("jndi").toProxyInstance();
		assertEquals("DEV", named.database());
	}

	@Test
	public void aNestedCallJoinsTheOuterTransaction() {
		try {
			service.addAndNest("kim", "lee");
			fail();
		} catch (IllegalStateException e) {
		}
		assertNames("[]");
		// split returns one more piece than there are markers, so exactly one "Transaction
		// Starting" means the inner call opened no transaction of its own. Its failure also undid
		// the outer kim.
		assertEquals(1, log.toString().split("Transaction Starting").length - 1);
	}

	@Test
	public void nologMethodsAreNotLogged() {
		service.count();
		service.list();
		assertFalse(log.toString().contains("UserService.count"));
		assertTrue(log.toString().contains("START\tcom.lorvafen.stone.ibatis.UserService.list"));
		assertTrue(log.toString().contains("END\tcom.lorvafen.stone.ibatis.UserService.list"));
	}

	@Test
	public void countsEveryProxiedCall() {
		service.addAll("kim");
		service.addAll("lee", "park");
		Map<String, Long> counts = new HashMap<String, Long>();
		for (MethodTraffic traffic : MethodTrafficHandler.getList()) counts.put(traffic.getMethod().getName(), traffic.getCount());
		// The add calls made inside addAll are counted too. One name plus two names give 3 adds
		// for the 2 addAll calls.
		assertEquals(Long.valueOf(2), counts.get("addAll"));
		assertEquals(Long.valueOf(3), counts.get("add"));
		MethodTrafficHandler.clear();
		assertTrue(MethodTrafficHandler.getList().isEmpty());
	}
}
