package com.lorvafen.stone.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 조회 결과 한 행 (컬럼명 - 값)
 * <li>sql-map 의 resultClass 로 지정할 수 있다.</li>
 */
public class Param extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * 조회 결과 Map 을 Param 으로 감싼다. 결과가 없으면(null) null 을 반환한다.
	 * 
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Param getInstance(Object obj) {
		if (obj == null) return null;
		Param param = new Param();
		param.putAll((Map<String, Object>) obj);
		return param;
	}
}
