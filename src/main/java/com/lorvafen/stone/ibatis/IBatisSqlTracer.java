package com.lorvafen.stone.ibatis;

/**
 * iBatis SQL Tracer
 */
public interface IBatisSqlTracer {
	
	/**
	 * SQL 쿼리의 로그
	 * 
	 * @param queryId
	 * @param parameterObject
	 * @param query
	 * @param bindParams
	 * @param bindTypes
	 */
	void trace(String queryId, Object parameterObject, String query, String bindParams, String bindTypes);
}
