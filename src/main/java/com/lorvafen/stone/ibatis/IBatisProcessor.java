package com.lorvafen.stone.ibatis;

import java.lang.reflect.Method;

/**
 * 로그 치환 및 다른 로직을 사용자가 편집 할 수 있도록 해주는 커스터마이징 인터페이스
 */
public interface IBatisProcessor
{
	/**
	 * 메소드 호출 전처리	
	 * @param obj
	 * @param method
	 * @param args
	 */
	public void prev(Object obj, Method method, Object[] args);
	
	/**
	 * 메소드 호출 후처리
	 * @param obj
	 * @param method
	 * @param args
	 */
	public void post(Object obj, Method method, Object[] args);
}
