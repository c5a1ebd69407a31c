/*
 * A module name with the list of its subsystem names; the list stays null unless it is set.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("模组")
public class ModuleDto {

    @ApiModelProperty("模组名称")
    private String name;

    @ApiModelProperty("子系统")
    private List<String> subsystems;
}
