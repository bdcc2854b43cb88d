package com.lorvafen.stone.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 로그남기지 않음 Annotation
 * @see <pre>
 * @interface NoLog
    {
        <목록>
    }  
	<메소드 1>  
	@NoLog
    public void 메소드()
	{
		...                
	}  
                     
	<메소드 2>
	@NoLog
	protected void 메소드()  
	{
		...  
    }  
	</pre>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface Nolog
{
}
