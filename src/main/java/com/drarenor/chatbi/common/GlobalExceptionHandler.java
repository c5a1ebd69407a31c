/*
 * Turns exceptions thrown from controllers into ResultBean responses. Spring picks the handler
 * whose declared exception type is closest to the thrown one, so the Exception handler only
 * receives what none of the specific handlers match. Messages built here for validation errors and
 * login timeouts are converted from Simplified to Traditional Chinese unless the language property
 * is exactly ZH-CN. Messages taken from business exceptions pass through unchanged.
 */
package com.drarenor.chatbi.common;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.exception.ChatBiException;
import com.drarenor.chatbi.common.exception.TimeOutException;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理类
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Injected from the language property; the comparisons below are exact and case-sensitive, so
     * a value such as zh-cn also triggers conversion.
     */
    @Value("${language}")
    private String language;

    @InitBinder
    public void initBinder(WebDataBinder binder) {
    }

    /**
     * 参数校验异常
     *
     * @param e MethodArgumentNotValidException
     * @return ResultBean
     */
    @ExceptionHandler({MethodArgumentNotValidException.class})
    @ResponseBody
    public ResultBean<String> handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        e.printStackTrace();
        log.error("参数验证失败", e);
        BindingResult result = e.getBindingResult();
        List<FieldError> errors = result.getFieldErrors();
        // Joins each field error's default message with "|", e.g. errors "name required" and "age
        // invalid" give "name required|age invalid"; with no field errors the message is an empty
        // string.
        String msg = errors.stream().map(error -> error.getDefaultMessage()).collect(Collectors.joining("|"));
        if (!"ZH-CN".equals(language)) {
            msg = ZhTwConverterUtil.toTraditional(msg);
        }
        return ResultBean.fail(msg);
    }

    /**
     * Catch-all handler that returns the exception message as is, which is null for exceptions
     * created without one.
     */
    @ExceptionHandler({Exception.class})
    @ResponseBody
    public ResultBean<String> exceptionGet(Exception ex) {
        log.error("【系统异常】{}", ex);
        ex.printStackTrace();
        return ResultBean.fail(ex.getMessage());
    }


    /**
     * @param e IllegalArgumentException
     * @return ResultBean
     */
    @ExceptionHandler({IllegalArgumentException.class})
    @ResponseBody
    public ResultBean handleValidateParams(IllegalArgumentException e) {
        e.printStackTrace();
        log.error("参数效验异常, {}", e.getMessage());
        return ResultBean.fail(e.getMessage());
    }

    /**
     * 登录超时异常
     *
     * @param ex TimeOutException
     * @return ResultBean
     */
    @ExceptionHandler({TimeOutException.class})
    @ResponseBody
    public ResultBean<String> exceptionGet(TimeOutException ex) {
        log.error("登录超时{}", ex);
        ex.printStackTrace();
        String msg = "凭证异常，请重新登录！";
        if (!"ZH-CN".equals(language)) {
            msg = ZhTwConverterUtil.toTraditional(msg);
        }
        // Uses code 403 instead of ResultBean.fail, which lets clients tell a credential problem
        // apart from other failures.
        return new ResultBean<>(Integer.valueOf(403), msg);
    }

    /**
     * 业务异常
     *
     * @param ex BussinessException
     * @return ResultBean
     */
    @ExceptionHandler({BussinessException.class})
    @ResponseBody
    public ResultBean<String> exceptionGet(BussinessException ex) {
        log.error("业务异常{}", ex);
        ex.printStackTrace();
        // The business message, such as the one thrown by DmlServiceInvoker.saveDatasetSchema, is
        // returned without language conversion.
        return ResultBean.fail(ex.getMessage());
    }

    /**
     * ChatBi服务异常
     *
     * @param ex ChatBiException
     * @return ResultBean
     */
    @ExceptionHandler({ChatBiException.class})
    @ResponseBody
    public ResultBean<String> exceptionGet(ChatBiException ex) {
        log.error("业务异常{}", ex);
        ex.printStackTrace();
        // Handled the same way as BussinessException: logged and returned with its own message,
        // unconverted.
        return ResultBean.fail(ex.getMessage());
    }



}
