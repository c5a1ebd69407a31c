package com.drarenor.chatbi.beans.pojos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 敏捷数据回声语义解析要素; sent as JSON with these field names, and the setters chain.
 */
@Data
@Accessors(chain = true)
public class AgileDataEchoSchema {

    private String messageId;

    private String token;

    private String userId;

    private String tenantId;

    private String sessionId;

    /** 场景编码 */
    private String sceneCode;

    /** 目标 */
    private String target;

    /** 模板 */
    private String point;

    /** 分组 */
    private String schemaGroup;

    /** 条件 */
    private String schemaCondition;

    /** 排序 */
    private String schemaSort;

    /** 限制 */
    private String schemaRestrict;

    /** 时间 */
    private String schemaTime;

    private String createTime;
}
