/*
 * Functional callback taking a string and parameter map, returning R or throwing E.
 */
package com.drarenor.chatbi.reasoning.search.function;

import java.util.Map;

@FunctionalInterface
public interface QueryFunction<R, E extends Exception> {

	R apply(String ts, Map<String, Object> params) throws E;
}
