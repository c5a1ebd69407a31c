/*
 * MyBatis-Plus mapper for topic detail rows, with a bulk save added.
 */
package com.drarenor.chatbi.mapper.mysql.readAndWrite;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.chatbi.beans.entity.TopicDetailEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TopicDetailMapper extends BaseMapper<TopicDetailEntity> {

    void batchSave(@Param("list") List<TopicDetailEntity> topicDetailEntityList);
}
