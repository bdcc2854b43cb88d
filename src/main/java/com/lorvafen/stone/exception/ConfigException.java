package com.lorvafen.stone.exception;

/**
 * 설정 에러
 * <li>stone.xml 또는 그에 등록된 설정을 읽지 못할 경우 알려줌</li>
 */
public class ConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
