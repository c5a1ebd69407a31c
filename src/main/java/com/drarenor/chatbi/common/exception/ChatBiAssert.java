/*
 * Lets an enum of codes and message templates act as an assertion helper: the enum supplies
 * getCode and getMessage, and the default methods build and throw ChatBiException from them. The
 * tryCatch forms run code that may throw checked exceptions and rethrow failures under this
 * assertion's code, except the handler form, which turns any exception into a return value.
 */
package com.drarenor.chatbi.common.exception;

import java.text.MessageFormat;
import java.util.function.Function;

/**
 * 断言枚举的公共行为。message可含{0}、{1}等占位符，由args按MessageFormat填充。
 * 已是ChatBiException的异常原样抛出，其余异常包装为本断言的ChatBiException。
 */
public interface ChatBiAssert {

    int getCode();

    String getMessage();

    /**
     * MessageFormat fills {0}, {1} from args in order; a placeholder with no matching arg stays as
     * literal text like {0}, and a single quote in a message is read as MessageFormat's quote
     * character and dropped.
     */
    default ChatBiException newException(Object... args) {
        return new ChatBiException(getCode(), MessageFormat.format(getMessage(), args));
    }

    default ChatBiException newException(Throwable cause, Object... args) {
        return new ChatBiException(getCode(), MessageFormat.format(getMessage(), args), cause);
    }

    default void isTrue(boolean expression, Object... args) {
        if (!expression) {
            throw newException(args);
        }
    }

    default void notNull(Object object, Object... args) {
        if (object == null) {
            throw newException(args);
        }
    }

    /**
     * An existing ChatBiException is rethrown unchanged so its own code and details survive; any
     * other exception becomes the cause of a new one with this code.
     */
    default <T> T tryCatch(Supplier<T> supplier, Object... args) {
        try {
            return supplier.get();
        } catch (ChatBiException e) {
            throw e;
        } catch (Exception e) {
            throw newException(e, args);
        }
    }

    /**
     * 异常时不抛出，交由handler生成返回值
     */
    default <T> T tryCatch(Supplier<T> supplier, Function<Exception, T> handler) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // ChatBiException is caught here too, so every Exception goes to the handler; an Error
            // is not an Exception and still propagates.
            return handler.apply(e);
        }
    }

    default <P, R> R tryCatch(P param, ThrowingFunction<P, R> function, Object... args) {
        try {
            return function.apply(param);
        } catch (ChatBiException e) {
            throw e;
        } catch (Exception e) {
            throw newException(e, args);
        }
    }

    /**
     * Function form that may throw checked exceptions, taken by the tryCatch variant with a
     * parameter.
     */
    @FunctionalInterface
    interface ThrowingFunction<P, R> {
        R apply(P param) throws Exception;
    }
}
