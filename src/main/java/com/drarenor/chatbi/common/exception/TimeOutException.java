/*
 * Unchecked exception carrying only a message, so it can be thrown without a throws clause.
 */
package com.drarenor.chatbi.common.exception;

/**
 * 登录凭证超时异常，由GlobalExceptionHandler转为403
 */
public class TimeOutException extends RuntimeException {

    public TimeOutException(String message) {
        super(message);
    }
}
