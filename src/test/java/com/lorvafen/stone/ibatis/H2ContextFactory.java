package com.lorvafen.stone.ibatis;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * JNDI for the tests, as a container would give it: "…/jdbc/NAME" is the in-memory H2 database NAME.
 */
public class H2ContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
			if (!method.getName().equals("lookup")) return null;
			String name = String.valueOf(args[0]);
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL("jdbc:h2:mem:" + name.substring(name.lastIndexOf('/') + 1));
			return dataSource;
		});
	}
}
