/*
 * Lombok data record attached to a like or dislike. It holds the user's question plus a string log
 * for each stage: intention, data source, schema, analysis, detail, chart, conclusion and
 * inference. Swagger annotations describe each field in the API docs.
 */
package com.drarenor.chatbi.beans;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "点赞点踩日志")
public class GptLikeLog {

    @ApiModelProperty(value = "用户自然语言")
    private String question;

    @ApiModelProperty(value = "意图识别GPT日志")
    private String intentionLog;

    @ApiModelProperty(value = "数据源解析日志")
    private String dataSourceLog;

    @ApiModelProperty(value = "schema解析日志")
    private String schemaLog;

    @ApiModelProperty(value = "分析规划解析日志")
    private String analysisLog;

    @ApiModelProperty(value = "数据明细JSON解析日志")
    private String detailLog;

    @ApiModelProperty(value = "图表JSON解析日志")
    private String chatLog;

    @ApiModelProperty(value = "结论解析日志")
    private String conclusionLog;

    @ApiModelProperty(value = "数据源推测解析日志")
    private String inferLog;

}
