/*
 * Unchecked exception with a message, thrown by MailSender for validation, URL and database
 * failures.
 */
package com.zenvatia.neo.common;

public class MailSenderError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public MailSenderError(String msg){
		super(msg);
	}
	
	public MailSenderError(){
		super("메일 전송중 오류가 발생했습니다.");
	}

}
