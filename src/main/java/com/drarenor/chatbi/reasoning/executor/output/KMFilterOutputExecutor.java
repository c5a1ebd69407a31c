/*
 * Shares the condition key used by the filter output executors.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.drarenor.chatbi.reasoning.executor.Executor;

public interface KMFilterOutputExecutor extends Executor {

    String CONDITION = "condition";
}
