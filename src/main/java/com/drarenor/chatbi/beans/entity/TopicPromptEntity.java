/*
 * Table row for one prompt of a topic detail; the database assigns id on insert, and detailId
 * holds the owning TopicDetailEntity id.
 */
package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 数据分析主题明细的提示词
 */
@Data
@TableName("scrumbi_topic_prompt")
public class TopicPromptEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long detailId;

    private String prompt;
}
