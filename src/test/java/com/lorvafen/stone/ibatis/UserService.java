/*
 * A DAO in application style over the user namespace, used by the ibatis tests. Each public method
 * names one statement and hands its parameter to the matching IbatisService helper. The annotated
 * methods are exercised through toProxyInstance, and addThenFail and addAndNest fail on purpose to
 * drive rollback.
 */
package com.lorvafen.stone.ibatis;

import com.lorvafen.stone.annotation.Nolog;
import com.lorvafen.stone.annotation.Transactionable;
import com.lorvafen.stone.utils.Param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DAO as an application writes it, over the statements of user.xml.
 */
public class UserService extends IbatisService {

	public UserService() {
		setNamespace("user");
	}

	/**
	 * Passes the sqlmap name, e.g. jndi, on to the base class before setting the namespace.
	 */
	public UserService(String name) {
		super(name);
		setNamespace("user");
	}

	public Object database() {
		return _scalar("database");
	}

	public Object add(String name) {
		return _insert("insert", name);
	}

	public Object rename(String from, String to) {
		// The rename statement takes its two values from the map keys from and to.
		Map<String, String> names = new HashMap<String, String>();
		names.put("from", from);
		names.put("to", to);
		return _update("rename", names);
	}

	public Object remove(String name) {
		return _delete("delete", name);
	}

	public Object clear() {
		// NOLOG keeps the clearing done before each test out of the captured query log.
		return _delete("clear", IBatisOption.NOLOG);
	}

	public List<Param> list() {
		return _list("list");
	}

	public Param find(String name, IBatisOption option) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("name", name);
		where.put("after", 0);
		return _row("row", where, option);
	}

	@Nolog
	public Object count() {
		return _scalar("count");
	}

	@Transactionable
	public void addAll(String... names) {
		for (String name : names) add(name);
	}

	@Transactionable
	public void addThenFail(String name) {
		add(name);
		throw new IllegalStateException("failed after " + name);
	}

	@Transactionable
	public void addAndNest(String outer, String inner) {
		add(outer);
		// Called on this, so it runs inside addAndNest's transaction, and its exception undoes the
		// outer insert as well.
		addThenFail(inner);
	}
}
