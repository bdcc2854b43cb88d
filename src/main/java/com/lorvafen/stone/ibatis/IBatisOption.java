package com.lorvafen.stone.ibatis;

/**
 * 실행도구 iBatis 옵션
 */
public enum IBatisOption {
	/**
	 * 아무 로그도 남기지 않는다.
	 */
	NOLOG,
	
	/**
	 * 처리시간만 로깅 한다.
	 */
	LOG,
	
	/**
	 * 쿼리 및 쿼리 파라미터까지 로깅 한다.
	 */
	TRACE
}
