/*
 * An unchecked exception that carries an integer error code next to the usual message and cause,
 * so callers can branch on getCode() instead of parsing text; the codes are the constants below.
 */
package com.lorvafen.stone.utils;

public class FileUploaderException extends RuntimeException {

	private static final long serialVersionUID = -7731594914221934430L;

	public static final int UNKNOWN = 0; // 인식안됨
	public static final int NOT_ACCEPTABLE_FILE = 1; // 허용되지 않는 파일
	public static final int TOO_LARGE_SIZE = 2; // 용량 초과
	public static final int NO_DEFINED_PATH = 3; // 업로드 디렉토리 미지정
	public static final int SYSTEM_ERROR = 4; // 시스템 오류
	
	/**
	 * Starts as UNKNOWN (0) and changes only through setCode or a constructor that takes a code.
	 */
	private int  errCode = 0; // 에러 코드
	
	// 에러 코드 설정
	public void setCode(int code) {
		errCode = code;
	}

	// 에러 코드 반환
	public int getCode() {
		return errCode;
	}
	
	
	public FileUploaderException() {
		super();
	}
	
	public FileUploaderException(int code) {
		super();
		setCode(code);
	}

	public FileUploaderException(String message) {
		super(message);
	}
	
	public FileUploaderException(String message, int code) {
		super(message);
		setCode(code);
	}

	/**
	 * The constructors that take a cause set no code, so it stays UNKNOWN.
	 */
	public FileUploaderException(Throwable cause) {
		super(cause);
	}

	public FileUploaderException(String message, Throwable cause) {
		super(message, cause);
	}

}
