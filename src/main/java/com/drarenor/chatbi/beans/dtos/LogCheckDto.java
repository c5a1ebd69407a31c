/*
 * Result of one checked step; buildParams sets all five fields at once and overwrites any earlier
 * values, null arguments included.
 */
package com.drarenor.chatbi.beans.dtos;

import lombok.Data;

/**
 * 步骤检查日志：步骤名、结果码（LogUtils.SUCCESS/WARING或错误码）、输入、结果与排错建议
 */
@Data
public class LogCheckDto {

    private String step;

    private String code;

    private String input;

    private String result;

    private String suggestion;

    public void buildParams(String step, String code, String input, String result, String suggestion) {
        this.step = step;
        this.code = code;
        this.input = input;
        this.result = result;
        this.suggestion = suggestion;
    }
}
