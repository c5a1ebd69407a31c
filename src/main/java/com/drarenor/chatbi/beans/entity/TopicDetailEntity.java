package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.List;

import lombok.Data;

/**
 * 数据分析主题明细: one question with its run results.
 */
@Data
@TableName("scrumbi_topic_detail")
public class TopicDetailEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long topicId;

    /**
     * 问句
     */
    private String question;

    /**
     * 快照id
     */
    private String snapshotId;

    /**
     * 快照报表数据(JSON)
     */
    private String uibotData;

    /**
     * 分析结果
     */
    private String analysis;

    /**
     * Filled by the mapper's selectAll join; not a column.
     */
    @TableField(exist = false)
    private List<TopicPromptEntity> topicPromptEntities;
}
