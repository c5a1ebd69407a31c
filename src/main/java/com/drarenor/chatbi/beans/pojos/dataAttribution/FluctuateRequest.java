/*
 * Request for data-fluctuation analysis. It holds the question, dataset ids, a JSON metric and
 * JSON dimensions, the model's solving step and output SQL, the question date, two output flags
 * and hidden context fields. Lombok generates every accessor except the two question-date methods
 * written below. The getter for the question date returns text rather than a LocalDate.
 */
package com.drarenor.chatbi.beans.pojos.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@ApiModel("数据波动入参")
@Data
public class FluctuateRequest {
    @ApiModelProperty(example = "您的问句")
    private String question;
    @ApiModelProperty(example = "数据集id列表")
    private List<String> datasetIds;
    @ApiModelProperty(example = "度量")
    private JSONObject metric;
    @ApiModelProperty(example = "维度")
    private List<JSONObject> dimension = new ArrayList<>();
    @ApiModelProperty(example = "取数点的解题思路")
    private String step;
    @ApiModelProperty(example = "大模型原始输出的取数点sql")
    private JSONObject orgOutPutSql;
    @ApiModelProperty(example = "问数时间")
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate questionDate;
    /** 是否返回耗时 */
    private boolean timeTrace = false;
    /** 是否返回解释 */
    private boolean explain = false;
    @ApiModelProperty(hidden = true)
    private String ptxId;
    /*
     * 消息id
     * */
    @ApiModelProperty(hidden = true)
    private String messageId;
    @ApiModelProperty(hidden = true)
    private String locale;
    @ApiModelProperty(hidden = true)
    private String token;
    /*路由键*/
    @ApiModelProperty(hidden = true)
    private String routerKey;
    /*用户id*/
    @ApiModelProperty(hidden = true)
    private String userId;




    /**
     * The fixed +08:00 zone does not shift a LocalDate, which carries no instant; only its year,
     * month and day are printed.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd").withZone(ZoneOffset.ofHours(8));

    /**
     * Returns a String, so Lombok does not generate its own getter. A null date stays null rather
     * than being formatted.
     */
    public String getQuestionDate() {
        return questionDate == null ? null : FORMATTER.format(questionDate);
    }

    /**
     * Still takes a LocalDate, so the field keeps its date type even though the getter returns
     * text.
     */
    public void setQuestionDate(LocalDate questionDate) {
        this.questionDate = questionDate;
    }

}
