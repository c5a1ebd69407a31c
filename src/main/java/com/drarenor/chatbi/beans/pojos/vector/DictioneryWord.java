package com.drarenor.chatbi.beans.pojos.vector;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * A dictionary entry of an application version, stored in scrumbi_dictionary.
 */
@Data
@ApiModel("字典")
public class DictioneryWord {

    @ApiModelProperty("应用编码")
    private String applicationCode;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("标题")
    private String title;
}
