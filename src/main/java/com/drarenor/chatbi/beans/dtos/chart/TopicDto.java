/*
 * API form of an analysis topic and its details, each with their own prompts, plus two static
 * converters to and from the entity tree. BeanUtils.copyProperties copies only readable and
 * writable properties whose names match and whose types are assignable. The scalar fields (id,
 * name, status, question and so on) are copied that way. The nested lists have different names on
 * each side, so they are rebuilt level by level through mapList.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.entity.TopicDetailEntity;
import com.drarenor.chatbi.beans.entity.TopicEntity;
import com.drarenor.chatbi.beans.entity.TopicPromptEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

@Data
@ApiModel("数据分析主题")
public class TopicDto {

    @ApiModelProperty("id，新增时不传")
    private Long id;

    @ApiModelProperty("主题名称")
    private String name;

    @ApiModelProperty("状态 1-编辑中 2-运行中 3-运行完成")
    private Integer status;

    @ApiModelProperty("明细")
    private List<TopicDetailDto> topicDetailDtos;

    /**
     * Copies the topic with its details and their prompts; a missing list becomes an empty one.
     */
    public static TopicEntity dtoToEntity(TopicDto topicDto) {
        TopicEntity topicEntity = new TopicEntity();
        BeanUtils.copyProperties(topicDto, topicEntity);
        // The copy above leaves the detail list unset because the names differ; each detail is
        // copied, and then its prompt list is converted the same way.
        topicEntity.setTopicDetailEntities(mapList(topicDto.getTopicDetailDtos(), detailDto -> {
            TopicDetailEntity detailEntity = new TopicDetailEntity();
            BeanUtils.copyProperties(detailDto, detailEntity);
            detailEntity.setTopicPromptEntities(mapList(detailDto.getTopicPromptDtos(), promptDto -> {
                TopicPromptEntity promptEntity = new TopicPromptEntity();
                BeanUtils.copyProperties(promptDto, promptEntity);
                return promptEntity;
            }));
            return detailEntity;
        }));
        return topicEntity;
    }

    /**
     * Copies the topic with its details and their prompts; a missing list becomes an empty one.
     */
    public static TopicDto entityToDto(TopicEntity topicEntity) {
        TopicDto topicDto = new TopicDto();
        BeanUtils.copyProperties(topicEntity, topicDto);
        topicDto.setTopicDetailDtos(mapList(topicEntity.getTopicDetailEntities(), detailEntity -> {
            TopicDetailDto detailDto = new TopicDetailDto();
            BeanUtils.copyProperties(detailEntity, detailDto);
            detailDto.setTopicPromptDtos(mapList(detailEntity.getTopicPromptEntities(), promptEntity -> {
                TopicPromptDto promptDto = new TopicPromptDto();
                BeanUtils.copyProperties(promptEntity, promptDto);
                return promptDto;
            }));
            return detailDto;
        }));
        return topicDto;
    }

    /**
     * Returns a new empty list for a null source instead of null, keeping element order otherwise;
     * for example, a null topicDetailDtos yields an entity with zero details, not a null list.
     */
    private static <S, T> List<T> mapList(List<S> source, Function<S, T> mapper) {
        if (Objects.isNull(source)) {
            return new ArrayList<>();
        }
        return source.stream().map(mapper).collect(Collectors.toList());
    }
}
