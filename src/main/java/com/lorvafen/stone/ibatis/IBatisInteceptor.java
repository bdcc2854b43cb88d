/*
 * Wraps each intercepted call on a cglib proxy of a service. It runs an optional IBatisProcessor's
 * prev() and post() hooks around the call and writes debug START and END lines with timing. For
 * @Transactionable methods it starts, commits and ends a transaction on the SqlMapper named by
 * this interceptor. selfInvocationDepth counts nested @Transactionable calls on the same
 * interceptor, so only the outermost call owns the transaction. The processor is read once from
 * stone.xml and shared by every instance, and elapsed times go to MethodTrafficHandler when it is
 * enabled.
 */
package com.lorvafen.stone.ibatis;

import com.lorvafen.stone.annotation.Nolog;
import com.lorvafen.stone.annotation.Transactionable;
import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.common.MethodTrafficHandler;
import com.lorvafen.stone.exception.ConfigException;
import com.lorvafen.stone.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * iBatis Interceptor 
 */
@SuppressWarnings("all")
public class IBatisInteceptor implements MethodInterceptor {

	/**
	 * Self Invocation 의 Depth 의 관리
	 */
	private int selfInvocationDepth = -1;
	
	/**
	 * Loaded lazily by getProcessor() and kept in a static field, so all interceptors share one
	 * processor instance.
	 */
	private static IBatisProcessor processor = null;
	
	private static boolean isProcessorDefined = false;
	
	/**
	 * Key passed to SqlMapper.getInstance() for every transaction call.
	 */
	private String name;	//SqlMapper name
	
	/**
	 * 기본 생성자
	 */
	public IBatisInteceptor() 
	{
		name = "default";
	}
	
	/**
	 * 생성자
	 */
	public IBatisInteceptor(String name) 
	{
		this.name = name;
	}
	
	/**
	 * Self Invocation 인지 검사한다.
	 * @return Self invocation 여부
	 */
	private boolean isSelfInvocation() 
	{
		// Depth starts at -1 and intercept() raises it before this test. For example, an outer
		// @Transactionable call goes from -1 to 0, so it is not a self invocation and starts a
		// transaction. An inner @Transactionable call through the proxy goes from 0 to 1 and joins
		// that transaction.
		if (this.selfInvocationDepth > 0) return true;
		return false;
	}
	
	/**
	 * Transactionable Annotation 여부 검사한다.
	 * @param 메소드
	 * @return 트랜잭션 애너테이션 여부
	 */
	private boolean isTransactionableAnnotated(Method method) 
	{
		return method.isAnnotationPresent(Transactionable.class);
	}
	
	/**
	 * Nolog Annotation 여부 검사한다.
	 * @param 메소드
	 * @return 로그 애너테이션 여부
	 */
	private boolean isNologAnnotated(Method method) 
	{
		return method.isAnnotationPresent(Nolog.class);
	}
	
	/**
	 * 트랜잭션 시작여부를 검사한다.
	 * @param 메소드
	 * @return 트랜잭션 시작 여부
	 */
	private boolean isTransactionableStatus(Method method) 
	{
		//1.Transactionable Annotation present
		//2.Self invocation ( Nested transaction x)		
		if (isTransactionableAnnotated(method) && !isSelfInvocation()) return true;
		return false;
	}
	
	/**
	 * 프로세서 가져오기
	 * @return
	 */
	private IBatisProcessor getProcessor() {
		if (!isProcessorDefined) {
			ClassLoader cl = Config.class.getClassLoader();
			URL url = cl.getResource("stone.xml");
			if (url == null) {
				throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
			}
			
			try { 
				//decide processor class
				SAXBuilder builder = new SAXBuilder();
				builder.setIgnoringElementContentWhitespace(true);
				Document doc = builder.build(url);
				Element e = doc.getRootElement().getChild("ibatis");
				// Without an ibatis element it returns null before the flag is set, so stone.xml
				// is parsed again on the next call.
				if (e == null) return null;
				e = e.getChild("processorClass");
				if (e != null) {
					String className = e.getText();
					// The named class needs a public no-arg constructor and must implement
					// IBatisProcessor; otherwise the failure becomes a ConfigException.
					processor = (IBatisProcessor)Class.forName(className).newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConfigException("stone.xml 파싱중 오류가 발생했습니다.");
			}
	        isProcessorDefined = true;
		}
		return processor;
	}
	
	/**
	 * 인터셉터 인터페이스 구현
	 */
	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		
		Object result = null;
		boolean isLoggable = !isNologAnnotated(method);
		long elapsed = 0;
		String className = null;
        
        if(this.getProcessor() != null) {
        	this.getProcessor().prev(obj, method, args);
        }
        
        if (isLoggable) {
	        className = obj.getClass().getName();
	        // Proxy class names contain "$$", so the text before it is the service class name,
	        // e.g. "a.FooService$$X" gives "a.FooService". A name without "$$" makes substring
	        // throw before the try block.
	        className = className.substring(0, className.indexOf("$$"));
        }
        
        // finalize is never logged, though its class name has already been computed.
        if (method.getName().equals("finalize")) isLoggable = false;
        
		try
		{
			//Getting depth count if the method is transactionable or not
			if (isTransactionableAnnotated(method)) {
				selfInvocationDepth++;
			}
			 
			elapsed = System.currentTimeMillis();
	        /**
	         * 시작 메시지
	         */
	        if (isLoggable) {
	        	Utils.getLogger(this).debug("START\t" + className + "." + method.getName() + " " + selfInvocationDepth);
	        	Utils.getLogger(this).debug("Transactionable Annotation : " + isTransactionableAnnotated(method));
	        }
	        
			//matching
			if (isTransactionableStatus(method))
			{
				if (isLoggable) {
					Utils.getLogger(this).debug("Transaction Starting");
				}
				SqlMapper.getInstance(name).startTransaction();
			}
			
			//invoke original method
			result = methodProxy.invokeSuper(obj, args);

			//matching
			if (isTransactionableStatus(method))
			{
				// Commits only when the superclass method returned normally.
				SqlMapper.getInstance(name).commitTransaction();
				if (isLoggable) {
					Utils.getLogger(this).debug("Transaction Committed");
				}
			}
			
		}
		catch (InvocationTargetException e)
		{
			// No commit happens on this path; the finally block ends the transaction, and the
			// caller gets the wrapped cause, not the InvocationTargetException.
			e.printStackTrace();
			
			//matching
			if (isTransactionableStatus(method))
			{
				if (isLoggable) {
					Utils.getLogger(this).debug("Transaction Rollbacked");
					Utils.getLogger(this).debug("Transaction Fail : " + className + "." + method.getName());
				}
			}
			
			//throw original exception
			throw e.getTargetException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			//matching
			if (isTransactionableStatus(method))
			{
				if (isLoggable) {
					Utils.getLogger(this).debug("Transaction Rollbacked");
					Utils.getLogger(this).debug("Transaction Fail : " + className + "." + method.getName());
				}
			}
			
			//throw
			throw e;
		}
		finally
		{
			// Tested before the depth drops, so the outermost call still sees 0 here and ends the
			// transaction it started.
			if (isTransactionableStatus(method))
			{
				SqlMapper.getInstance(name).endTransaction();
				if (isLoggable) {
					Utils.getLogger(this).debug("Transaction End");
				}
			}
			// elapsed held the start time; the duration covers logging and the transaction start,
			// commit and end, but not prev().
			elapsed = System.currentTimeMillis() - elapsed;
			
			/**
			 * 종료 메시지
			 */			
			if (isLoggable) {
				Utils.getLogger(this).debug("END\t" + className + "." + method.getName() + " " + selfInvocationDepth + " (" + elapsed + "ms)\n");
			}
			
			//Getting depth count if the method is transactionable or not
			if (isTransactionableAnnotated(method)) {
				selfInvocationDepth--;
			}
			
	        if(this.getProcessor() != null) {
	        	// post() runs even when the call threw.
	        	this.getProcessor().post(obj, method, args);	// 메소드 호출 후처리
	        }
			
			/**
			 * 트래픽 데이터 추가
			 */
            if (MethodTrafficHandler.isEnabled)
                MethodTrafficHandler.add(method, args, elapsed);
		}
        
		return result;
	}
}
