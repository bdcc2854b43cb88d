package com.lorvafen.stone.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Transaction annotation 
 * @see <pre>
 * @interface Transactionable
    {
        <목록>
    }  
	<메소드 1>  
	@Transactionable
    public void 메소드()
	{
		...                
	}  
                     
	<메소드 2>
	@Transactionable
	protected void 메소드()  
	{
		...  
    }  
	</pre>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface Transactionable
{
}
