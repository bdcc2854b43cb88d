/*
 * Stands in for both the processor and the SQL tracer. Each hook appends one line to a shared
 * static list, which tests clear first and then read in call order.
 */
package com.lorvafen.stone.ibatis;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The processorClass and iBatisSqlTracerClass that the test stone.xml names: it notes each call.
 */
public class Recorder implements IBatisProcessor, IBatisSqlTracer {

	public static final List<String> calls = new ArrayList<String>();

	public void prev(Object obj, Method method, Object[] args) {
		calls.add("prev " + method.getName());
	}

	public void post(Object obj, Method method, Object[] args) {
		calls.add("post " + method.getName());
	}

	/**
	 * Arrays.asList prints all five arguments inside one pair of brackets, the form the trace test
	 * compares against.
	 */
	public void trace(String queryId, Object parameterObject, String query, String bindParams, String bindTypes) {
		calls.add("trace " + Arrays.asList(queryId, parameterObject, query, bindParams, bindTypes));
	}
}
