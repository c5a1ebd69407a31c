/*
 * Declares a method-level marker carrying a business description and a flag; runtime retention
 * lets it be read reflectively while the program runs.
 */
package com.drarenor.chatbi.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface LogRecord {

    /*
     * 业务类型
     */
    String description() default "";

    //是否需要gpt精简 0 否 1是
    String isGpt() default "0";
}
