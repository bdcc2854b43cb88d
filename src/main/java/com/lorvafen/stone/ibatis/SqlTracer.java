/*
 * Receives each TRACE-option statement together with the servlet request, response, rendered query
 * and bind details.
 */
package com.lorvafen.stone.ibatis;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public interface SqlTracer {
	void trace(HttpServletRequest request, HttpServletResponse response, String queryId, Object parameterObject, String query, String bindParams, String bindTypes);
}
