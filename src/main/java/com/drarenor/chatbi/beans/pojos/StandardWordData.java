/*
 * Request bean wrapping the list of StandardWord entries pushed from the internal Excel data.
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("内部excel推送标准词")
public class StandardWordData {

    @ApiModelProperty("标准词")
    private List<StandardWord> standardWordDatas;
}
