/*
 * Lombok request bean holding an assembled question, the result data as one string, a snapshot id
 * and optional user prompts.
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("语义根据问数对象")
public class DataAnalysisReq {

    @ApiModelProperty("组装后的问句")
    private String question;

    @ApiModelProperty("结果数据")
    private String resultData;

    @ApiModelProperty("快照id")
    private String snapshotId;

    /**
     * Marked as not required, so code reading this should allow it to be null.
     */
    @ApiModelProperty("提示词（非必传）")
    private List<String> userPromptList;

}
