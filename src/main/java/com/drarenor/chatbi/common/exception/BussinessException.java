package com.drarenor.chatbi.common.exception;

/**
 * 业务异常（受检异常），消息原样返回给调用方
 */
public class BussinessException extends Exception {

    public BussinessException(String message) {
        super(message);
    }

    /**
     * A "{}" in the message is filled with the cause's message, as in a log line.
     */
    public BussinessException(String message, Throwable cause) {
        super(message.replace("{}", String.valueOf(cause.getMessage())), cause);
    }
}
