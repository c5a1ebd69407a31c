/*
 * After each method of a RestController-annotated class returns or throws, clears all Pipeline
 * thread-local state unless the first argument asks to keep it. isNeedRelease reflectively reads a
 * field named closeStream declared on the first argument's own class. A Boolean value decides the
 * outcome. No arguments, a null first argument, a missing field, a non-Boolean value or any
 * reflection error all mean the state is cleared. When closeStream is false, the Pipeline state is
 * left on the thread.
 */
package com.drarenor.chatbi.aop;

import com.drarenor.chatbi.reasoning.pipeline.Pipeline;

import java.lang.reflect.Field;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RestControllerAfterAdvice {

    private static final Logger log = LoggerFactory.getLogger(RestControllerAfterAdvice.class);

    @Pointcut("@within(org.springframework.web.bind.annotation.RestController) && execution(* *(..))")
    public void restControllerPointcut() {
    }

    @AfterReturning(pointcut = "restControllerPointcut()", returning = "result")
    public void afterMethodExecution(JoinPoint joinPoint, Object result) {
        // The same release check runs on a normal return and on an exception.
        releaseThrealLocale(joinPoint);
    }


    /**
     * Binding the parameter as Exception means thrown Errors do not match, so this advice does not
     * run for them.
     */
    @AfterThrowing(pointcut = "restControllerPointcut()", throwing = "exception")
    public void afterThrowing(JoinPoint joinPoint, Exception exception) {
        releaseThrealLocale(joinPoint);
    }

    private void releaseThrealLocale(JoinPoint joinPoint) {
        if (isNeedRelease(joinPoint)) {
            log.info("===== 切面释放threadLocal =====");
            Pipeline.clearAll();
        }
    }

    private boolean isNeedRelease(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0 || args[0] == null) {
            return true;
        }

        Object firstParam = args[0];
        Class<?> paramClass = firstParam.getClass();

        try {
            // getDeclaredField looks only at the class itself, so a closeStream inherited from a
            // superclass counts as missing and the state is cleared.
            Field field = paramClass.getDeclaredField("closeStream");
            // setAccessible lets the field be read even when it is private.
            field.setAccessible(true);
            Object fieldValue = field.get(firstParam);

            // A null value fails instanceof, so an unset Boolean field also leads to clearing.
            if (!(fieldValue instanceof Boolean)) {
                return true;
            }
            log.info("===== 切面释放threadLocal =====");
            return (Boolean) fieldValue;

        } catch (Exception e) {
            // Both branches return true, so any reflection failure defaults to clearing; only a
            // missing field is logged, at debug level.
            if (e instanceof NoSuchFieldException) {
                log.debug("参数对象 [{}] 中不包含字段 [closeStream]。", paramClass.getSimpleName());
                return true;
            }
            return true;
        }
    }
}
