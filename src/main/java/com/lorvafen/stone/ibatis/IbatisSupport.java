/*
 * Gives DAO subclasses one wrapper over an iBATIS SqlMapClient for insert, delete, update and
 * select calls, plus start, commit and end of transactions. Every data call takes the same path:
 * traceQuery renders and logs the SQL, the statement runs under the key that toIbatisKey builds,
 * select results pass through traceResult, and any SQLException comes back as a TransactionError.
 * A subclass must set sqlMapper before any call. It may set a namespace and servlet info on the
 * instance. The two tracer objects are static, loaded lazily from stone.xml and shared by every
 * instance.
 */
package com.lorvafen.stone.ibatis;

import com.lorvafen.stone.annotation.Nolog;
import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.exception.ConfigException;
import com.lorvafen.stone.exception.TransactionError;
import com.lorvafen.stone.utils.Param;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.mapping.sql.Sql;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.scope.SessionScope;
import com.ibatis.sqlmap.engine.scope.StatementScope;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * iBatis 를 쉽게 사용하기 위한 Support Class 이다.
 */
public class IbatisSupport
{
	/**
	 * Shared by all instances and created once from the iBatisSqlTracerClass tag. While it is
	 * non-null it takes every TRACE call, so sqlTracer and the servlet info are never consulted.
	 */
	private static IBatisSqlTracer ibatisSqlTracer = null;
	/**
	 * Shared by all instances and created once from the sqlTracerClass tag. It is used only when
	 * no IBatisSqlTracer is configured.
	 */
	private static SqlTracer sqlTracer = null;

	/**
	 * DAO 클래스에서 sql 호출시 파라미터로 사용하지 않고, namespace 을 사용하려면, ibatis mapping 파일의
	 * namespace 을 지정해야 한다.
	 */
	private String namespace = null;

	/**
	 * Read only on TRACE calls that fall back to SqlTracer; it is handed to that tracer together
	 * with the response.
	 */
	private HttpServletRequest request = null;

	private HttpServletResponse response = null;

	/**
	 * When true, TRACE calls skip the check that setServletInfo was called, so the SqlTracer may
	 * receive null request and response.
	 */
	private boolean bIgnoreServletInfoTrace = false;

	/**
	 * iBatis 를 이용하여 인스턴스 생성
	 */
	protected SqlMapClient sqlMapper;

	/**
	 * On each logged call it gets three debug lines: query text, bound values and their types,
	 * each prefixed with the bare sqlKey.
	 */
	public static final Logger queryLogger = Logger.getLogger("stone.sql.query");
	/**
	 * It gets one debug line per row for list results, or one line for a single object, prefixed
	 * with the bare sqlKey.
	 */
	public static final Logger resultLogger = Logger.getLogger("stone.sql.result");

	// ==========================================================================
	// setter, getter methods
	// ==========================================================================

	/**
	 * DAO 클래스에서 sql 호출시 파라미터로 사용하지 않고, namespace 을 사용하려면, ibatis mapping 파일의
	 * namespace 을 지정해야 한다.
	 * 
	 * @param namespace
	 */
	protected void setNamespace(String namespace) {
		// Affects only later calls. Passing null makes keys go to iBATIS unchanged again.
		this.namespace = namespace;
	}

	/**
	 * 로그인 정보를 받는 용도이다.
	 * 
	 * request, response 는 DAO 클래스에서 request 를 받을 수 없기때문에, 트랜잭션 모니터링을 위해서 Qurey를
	 * 전송하는 클래스에서 직업 입력해주어야 한다. 그렇지 않으면, 로그인 정보를 기록할 수 없다.
	 * 
	 * @param request
	 * @param response
	 */
	@Nolog
	public void setServletInfo(HttpServletRequest request, HttpServletResponse response) {
		// Kept on the instance until replaced, so later TRACE calls on the same object report
		// these values.
		this.request = request;
		this.response = response;
	}

	@Nolog
	public void ignoreServletInfoTrace() {
		// One-way; no method in this class turns the check back on.
		bIgnoreServletInfoTrace = true;
	}

	private String toIbatisKey(String sqlKey) {
		// With namespace "user" and sqlKey "find", iBATIS is asked for "user.find". Logs and
		// tracers still see the bare "find".
		return namespace == null ? sqlKey : namespace + "." + sqlKey;
	}

	// ==========================================================================
	// Transaction methods
	// ==========================================================================

	protected void startTransaction() {
		try {
			// Checked SQLException becomes the unchecked TransactionError, so callers need no
			// throws clause. iBATIS pairs this with commitTransaction and then endTransaction, the
			// latter usually in a finally block.
			sqlMapper.startTransaction();
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected void commitTransaction() {
		try {
			// Only commits work done since startTransaction. endTransaction must still follow to
			// release the transaction.
			sqlMapper.commitTransaction();
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected void endTransaction() {
		try {
			// Without a prior commitTransaction, iBATIS rolls back here.
			sqlMapper.endTransaction();
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// insert methods
	// ==========================================================================

	protected Object _insert(String sqlKey) {
		try {
			// SQL is rendered before the insert runs, so an exception while rendering (outside the
			// tracer part) stops the insert.
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// iBATIS returns the generated key from a selectKey element, or null when the
			// statement has none.
			return sqlMapper.insert(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _insert(String sqlKey, IBatisOption traceOpt) {
		try {
			// Same as the one-argument form, except that NOLOG skips all logging and TRACE also
			// forwards to a tracer.
			traceQuery(sqlKey, null, traceOpt);
			return sqlMapper.insert(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _insert(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			// obj is both the bind source for the statement and the input used to render the
			// logged SQL.
			return sqlMapper.insert(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _insert(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			return sqlMapper.insert(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// delete methods
	// ==========================================================================

	protected Object _delete(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// SqlMapClient.delete returns the affected row count as an int, boxed here as Integer.
			return sqlMapper.delete(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _delete(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			return sqlMapper.delete(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _delete(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			return sqlMapper.delete(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _delete(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			return sqlMapper.delete(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// update methods
	// ==========================================================================

	protected Object _update(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// Returns the affected row count as a boxed Integer.
			return sqlMapper.update(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _update(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			return sqlMapper.update(toIbatisKey(sqlKey));
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _update(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			return sqlMapper.update(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _update(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			return sqlMapper.update(toIbatisKey(sqlKey), obj);
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// select methods (List<Object>)
	// ==========================================================================

	protected List _listObject(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// Logging sees the full list before it is returned. A large result with debug enabled
			// writes one line per row.
			List list = sqlMapper.queryForList(toIbatisKey(sqlKey));
			traceResult(sqlKey, list, IBatisOption.LOG);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List _listObject(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			List list = sqlMapper.queryForList(toIbatisKey(sqlKey));
			traceResult(sqlKey, list, traceOpt);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List _listObject(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			List list = sqlMapper.queryForList(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, list, IBatisOption.LOG);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List _listObject(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			List list = sqlMapper.queryForList(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, list, traceOpt);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// select methods (List<Row>)
	// ==========================================================================

	protected List<Param> _list(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// The raw list is assigned to List<Param> without a runtime check. Element types come
			// from the statement's result mapping, and a mismatch shows only when a caller reads
			// an element.
			List<Param> list = sqlMapper.queryForList(toIbatisKey(sqlKey));
			traceResult(sqlKey, list, IBatisOption.LOG);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List<Param> _list(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			List<Param> list = sqlMapper.queryForList(toIbatisKey(sqlKey));
			traceResult(sqlKey, list, traceOpt);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List<Param> _list(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			List<Param> list = sqlMapper.queryForList(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, list, IBatisOption.LOG);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected List<Param> _list(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			List<Param> list = sqlMapper.queryForList(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, list, traceOpt);
			return list;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// select methods (Object)
	// ==========================================================================

	protected Param _row(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// queryForObject requires at most one row. The result object is passed to
			// Param.getInstance before it is logged or returned.
			Param row = Param.getInstance(sqlMapper.queryForObject(toIbatisKey(sqlKey)));
			traceResult(sqlKey, row, IBatisOption.LOG);
			return row;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Param _row(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			Param row = Param.getInstance(sqlMapper.queryForObject(toIbatisKey(sqlKey)));
			traceResult(sqlKey, row, traceOpt);
			return row;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Param _row(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			Param row = Param.getInstance(sqlMapper.queryForObject(toIbatisKey(sqlKey), obj));
			traceResult(sqlKey, row, IBatisOption.LOG);
			return row;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Param _row(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			Param row = Param.getInstance(sqlMapper.queryForObject(toIbatisKey(sqlKey), obj));
			traceResult(sqlKey, row, traceOpt);
			return row;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// select methods (Scalar value)
	// ==========================================================================

	protected Object _scalar(String sqlKey) {
		try {
			traceQuery(sqlKey, null, IBatisOption.LOG);
			// Unlike _row, the value is returned as iBATIS produced it, with no Param wrapping.
			Object scalar = sqlMapper.queryForObject(toIbatisKey(sqlKey));
			traceResult(sqlKey, scalar, IBatisOption.LOG);
			return scalar;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _scalar(String sqlKey, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, null, traceOpt);
			Object scalar = sqlMapper.queryForObject(toIbatisKey(sqlKey));
			traceResult(sqlKey, scalar, traceOpt);
			return scalar;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _scalar(String sqlKey, Object obj) {
		try {
			traceQuery(sqlKey, obj, IBatisOption.LOG);
			Object scalar = sqlMapper.queryForObject(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, scalar, IBatisOption.LOG);
			return scalar;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	protected Object _scalar(String sqlKey, Object obj, IBatisOption traceOpt) {
		try {
			traceQuery(sqlKey, obj, traceOpt);
			Object scalar = sqlMapper.queryForObject(toIbatisKey(sqlKey), obj);
			traceResult(sqlKey, scalar, traceOpt);
			return scalar;
		} catch (SQLException e) {
			throw new TransactionError(e);
		}
	}

	// ==========================================================================
	// Tracer methods
	// ==========================================================================

	private void traceQuery(String sqlKey, Object obj, IBatisOption traceOpt) {

		// NOLOG suppresses both the debug lines and any tracer forwarding.
		if (traceOpt == IBatisOption.NOLOG) {
			return;
		}

		// Any option other than NOLOG requires sqlMapper to be a SqlMapClientImpl, because the
		// cast is outside the try block.
		SqlMapClientImpl sqlMapClientImpl = (SqlMapClientImpl) sqlMapper;
		MappedStatement mappedStatement = sqlMapClientImpl.getMappedStatement(toIbatisKey(sqlKey));
		// Fresh scopes are separate from the ones used when the statement really runs, so
		// rendering here does not touch the live session.
		SessionScope sessionScope = new SessionScope();
		StatementScope statementScope = new StatementScope(sessionScope);
		mappedStatement.initRequest(statementScope);

		Sql sql = mappedStatement.getSql();
		// For dynamic SQL the text depends on obj. The same key with different objects can log
		// different queries.
		String query = sql.getSql(statementScope, obj);

		// Values come out in placeholder order, so index i here matches the i-th "?" in query.
		Object[] params = sql.getParameterMap(statementScope, obj).getParameterObjectValues(statementScope, obj);

		// Values 5 and "abc" give "5, abc". A statement with no placeholders gives an empty
		// string, logged as "[]".
		StringBuffer bindParams = new StringBuffer();
		for (int i = 0; i < params.length; i++) {
			if (i != 0) {
				// 첫 Bind 파라미터가 아니면 ',' 를 붙여준다.
				bindParams.append(", ");
			}
			bindParams.append(params[i]);
		}

		StringBuffer bindTypes = new StringBuffer();
		for (int i = 0; i < params.length; i++) {
			if (i != 0) {
				// 첫 Bind 파라미터가 아니면 ',' 를 붙여준다.
				bindTypes.append(", ");
			}
			// Values 5, null and "abc" give "Integer, null, String".
			if (params[i] == null) {
				bindTypes.append("null");
			} else {
				bindTypes.append(params[i].getClass().getSimpleName());
			}
		}

		StringBuffer sb = null;

		sb = new StringBuffer();
		// trim removes leading and trailing whitespace, which mapping XML often leaves around the
		// SQL.
		sb.append(sqlKey + " Query      : " + query.trim());
		queryLogger.debug(sb);

		sb = new StringBuffer();
		sb.append(sqlKey + " Parameters : [" + bindParams + "]");
		queryLogger.debug(sb);

		sb = new StringBuffer();
		sb.append(sqlKey + " Types      : [" + bindTypes + "]");
		queryLogger.debug(sb);

		// 모니터링 옵션이 TRACE 이면, 설정된 Tracer 로 쿼리 정보를 전달한다.
		if (traceOpt == IBatisOption.TRACE) {
			try {
				// Looked up first; only a null result leads to the servlet-based SqlTracer path.
				if (getIBatisSqlTracer() != null) {
					getIBatisSqlTracer().trace(sqlKey, obj, query, bindParams.toString(), bindTypes.toString());
				} else {
					// Applies only on the SqlTracer path, and only when setServletInfo was not
					// called and ignoreServletInfoTrace was not set.
					if (bIgnoreServletInfoTrace == false && (request == null || response == null)) {
						// The catch below takes this exception, so it is only printed and the
						// statement still runs.
						throw new RuntimeException("Trace 옵션을 지정했으면, setServletInfo(requst, response)를 호출해야 한다.");
					}
					if (getSqlTracer() != null) {
						getSqlTracer().trace(request, response, sqlKey, obj, query, bindParams.toString(),
								bindTypes.toString());
					}
				}
			} catch (Exception e) {
				// Tracer failures are printed but do not stop the statement, including
				// ConfigException from the lookups. Errors before this try block do propagate.
				e.printStackTrace();
			}
		}
	}

	private void traceResult(String sqlKey, Object result, IBatisOption traceOpt) {

		if (traceOpt == IBatisOption.NOLOG) {
			return;
		}

		// An empty list writes no result lines at all.
		if (result instanceof List) {
			for (Object row : (List) result) {
				resultLogger.debug(sqlKey + " Result     : " + row);
			}
		} else {
			// A null single result is logged as the text "null".
			resultLogger.debug(sqlKey + " Result     : " + result);
		}
	}

	/**
	 * 환경설정 파일의 sqlTracerClass 태그를 읽어서 SqlTracer Object 를 리턴한다.
	 * 
	 * @return SqlTracer Object
	 */
	private SqlTracer getSqlTracer() {

		// The first call that finds a configured class caches it in the static field. Later calls
		// return it without reading the file again.
		if (sqlTracer == null) {
			// stone.xml is loaded through the same class loader as Config, so it must be on that
			// loader's classpath.
			ClassLoader cl = Config.class.getClassLoader();

			URL url = cl.getResource("stone.xml");
			if (url == null) {
				throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
			}

			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setIgnoringElementContentWhitespace(true);

				Document doc = null;
				Element e = null;

				doc = builder.build(url);
				e = doc.getRootElement().getChild("ibatis");
				if (e == null) {
					// Returns null without caching when there is no ibatis element, so the file is
					// read again on every TRACE call.
					return null;
				}
				e = e.getChild("sqlTracerClass");
				if (e != null) {
					String traceClassName = e.getText();
					// The named class must be loadable here, have a public no-argument constructor
					// and implement SqlTracer. Otherwise the catch below reports a
					// ConfigException.
					sqlTracer = (SqlTracer) Class.forName(traceClassName).newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any read, parse or instantiation failure becomes a ConfigException. Inside
				// traceQuery that exception is caught and printed.
				throw new ConfigException("stone.xml 파싱중 오류가 발생했습니다.");
			}
		}

		return sqlTracer;
	}

	/**
	 * 환경설정 파일의 iBatisSqlTracerClass 태그를 읽어서 IBatisSqlTracer Object 를 리턴한다.
	 * 
	 * @return IBatisSqlTracer Object
	 */
	private IBatisSqlTracer getIBatisSqlTracer() {

		// Mirrors getSqlTracer but reads the iBatisSqlTracerClass tag. A missing tag leaves the
		// field null, so the file is read again on every later TRACE call.
		if (ibatisSqlTracer == null) {
			ClassLoader cl = Config.class.getClassLoader();

			URL url = cl.getResource("stone.xml");
			if (url == null) {
				throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
			}

			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setIgnoringElementContentWhitespace(true);

				Document doc = null;
				Element e = null;

				doc = builder.build(url);
				e = doc.getRootElement().getChild("ibatis");
				if (e == null) {
					return null;
				}
				e = e.getChild("iBatisSqlTracerClass");
				if (e != null) {
					String traceClassName = e.getText();
					// The class must have a public no-argument constructor and implement
					// IBatisSqlTracer.
					ibatisSqlTracer = (IBatisSqlTracer) Class.forName(traceClassName).newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConfigException("stone.xml 파싱중 오류가 발생했습니다.");
			}
		}

		return ibatisSqlTracer;
	}

}
