/*
 * MyBatis-Plus mapper for topics, adding a selectAll query that takes an id argument.
 */
package com.drarenor.chatbi.mapper.mysql.readAndWrite;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.chatbi.beans.entity.TopicEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface  TopicMapper extends BaseMapper<TopicEntity> {

    List<TopicEntity> selectAll(Long id);
}
