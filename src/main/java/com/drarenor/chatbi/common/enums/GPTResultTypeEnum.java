/*
 * Names how a model reply is handled, each with a lowercase code and a label, with getters from
 * Lombok.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * 大模型返回结果的处理方式：JSON截取大括号内容，STRING原样返回
 */
@Getter
public enum GPTResultTypeEnum {
    JSON("json", "JSON结果"),
    STRING("string", "文本结果"),
    ;

    private final String code;
    private final String desc;

    GPTResultTypeEnum(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
