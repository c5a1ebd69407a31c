/*
 * Serializable Lombok request carrying the drill-down field maps together with one field's
 * original description and its replacement description.
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class CubeDimensionReq implements Serializable {

    /**
     * Java serialization of this object succeeds only if the list and the map values it holds are
     * serializable too.
     */
    @ApiModelProperty("下钻字段集合")
    private List<Map<String, Object>> originJson;

    @ApiModelProperty("原始的字段描述")
    private String originFieldName;

    @ApiModelProperty("对应改变的字段描述")
    private String fieldName;

}
