/*
 * Unchecked exception whose only constructor always supplies one fixed message.
 */
package com.lorvafen.stone.exception;

/**
 * 잘못된 경로 에러
 */
public class UnproperRequestError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UnproperRequestError()
	{
		super("잘못된 경로로 접근하였습니다.");
	}
}
