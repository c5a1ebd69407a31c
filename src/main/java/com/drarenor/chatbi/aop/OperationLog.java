/*
 * Marks methods for operation logging; runtime retention lets an aspect read the description and
 * type by reflection when the call happens, and only methods may carry it.
 */
package com.drarenor.chatbi.aop;

import com.drarenor.chatbi.common.enums.OperationType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注个人知识的增删改方法，由KnowledgeOperationLogAspect记录操作日志。
 * type为OTHER时按方法名判断操作类型。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperationLog {

    /**
     * 操作描述
     */
    String value() default "";

    OperationType type() default OperationType.OTHER;
}
