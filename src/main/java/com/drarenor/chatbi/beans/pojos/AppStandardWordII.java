/*
 * Lombok data bean for one business term of an application version, with its synonyms,
 * description, type and delete flag. Because the fields are snake_case, Lombok generates accessors
 * such as getApplication_code and setDel_flag.
 */
package com.drarenor.chatbi.beans.pojos;

import lombok.Data;

import java.util.Collection;

@Data
public class AppStandardWordII {
    private String id;

    /**
     * 应用编码
     */
    private String application_code;

    /**
     * 应用版本
     */
    private String version;

    /**
     * 同义词列表
     */
    private Collection<String> synonyms;

    /**
     * 业务名词
     */
    private String standard_name;

    /**
     * 描述
     */
    private String description;

    /**
     * 删除状态（0未删除，1已删除）
     */
    private Integer del_flag;

    /**
     * 名词类型:场景、数据源、实体、字段、KPI....
     */
    private String entity_type;
}
