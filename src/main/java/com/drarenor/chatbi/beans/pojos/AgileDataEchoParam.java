package com.drarenor.chatbi.beans.pojos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 敏捷数据回声日志上报参数; the setters chain.
 */
@Data
@Accessors(chain = true)
public class AgileDataEchoParam {

    /** 问题描述 */
    private String description;

    /** 错误内容 */
    private String content;

    /** 排错指引 */
    private String extend;

    /** 消息id */
    private String messageId;

    /** 链路id */
    private String pixBackendId;
}
