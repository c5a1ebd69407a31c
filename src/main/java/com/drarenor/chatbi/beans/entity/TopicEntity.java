package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.List;

import lombok.Data;

/**
 * 数据分析主题
 */
@Data
@TableName("scrumbi_topic")
public class TopicEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 主题名称
     */
    private String name;

    /**
     * 1 编辑中, 2 运行中, 3 运行完成
     */
    private Integer status;

    /**
     * Filled by the mapper's selectAll join; not a column.
     */
    @TableField(exist = false)
    private List<TopicDetailEntity> topicDetailEntities;
}
