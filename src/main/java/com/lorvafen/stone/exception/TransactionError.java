package com.lorvafen.stone.exception;

/**
 * 트랜잭션 에러
 * <li>트랜잭션 시작, 커밋, 중지 과정에서 에러가 발생 할 경우 알려줌</li>
 */
public class TransactionError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /*********************************************************************************
     * CONSTRUCTOR
     ********************************************************************************/

    public TransactionError() {
    }

    /**
     * Unchecked, so transaction failures can pass through methods that declare no exceptions. This
     * form keeps the underlying error as the cause.
     */
    public TransactionError(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionError(String message) {
        super(message);
    }

    public TransactionError(Throwable cause) {
        super(cause);
    }
}
