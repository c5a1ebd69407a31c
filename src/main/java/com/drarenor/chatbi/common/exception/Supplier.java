/*
 * Like the JDK Supplier but get may throw checked exceptions, as ChatBiAssert.tryCatch needs.
 */
package com.drarenor.chatbi.common.exception;

/**
 * 可抛出受检异常的Supplier
 */
@FunctionalInterface
public interface Supplier<T> {

    T get() throws Exception;
}
