package com.lorvafen.stone.ibatis;

/**
 * iBatis SQL Tracer
 */
public interface IBatisSqlTracer {
	
	/**
	 * SQL 쿼리의 로그
	 * 
	 * @param sqlMapName
	 * @param parameterObject
	 * @param message
	 * @param kind
	 * @param rawSql
	 */
	void trace(String sqlMapName, Object parameterObject, String message, String kind, String rawSql);
}
