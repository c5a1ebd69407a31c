/*
 * A dimension field that extends Field with time granularity, ordering, subtotal and total
 * aggregation, conditional formatting, hiding, merge, filter value order, alignment and value text
 * style, for use when it is laid out in a chart or table.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.FieldGranularityType;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Field initializers give every new instance granularity DAY, total aggregator "sum", empty
 * formatter and filter sort lists, a fresh TextStyleProperty, an empty labelField and an id of "k"
 * plus a random UUID string's hashCode, such as "k-20394857"; subTotalEnabled is a boxed Boolean,
 * so null (unset) stays distinct from false.
 */
public class PointField extends Field {

    /**
     * DAY applies whenever no granularity is set, while dateGranularityId and granularityName only
     * mirror the choice shown in the UI.
     */
    @ApiModelProperty("granularity")
    public FieldGranularityType granularity = FieldGranularityType.DAY;

    /**
     * 时间粒度ID/标签此字段仅界面对应使用，如：YEAR，MONTH
     */
    @ApiModelProperty("dateGranularityId")
    public String dateGranularityId;

    /**
     * 时间粒度名称此字段仅界面对应使用，如：年、月
     */
    @ApiModelProperty("granularityName")
    public String granularityName;

    /**
     * 字段顺序
     */
    @ApiModelProperty("order")
    public String order;

    /**
     * 子总计
     */
    @ApiModelProperty("subTotalEnabled")
    public Boolean subTotalEnabled;

    /**
     * 总计计算方式
     */
    @ApiModelProperty("totalAggregator")
    public String totalAggregator = "sum";

    /**
     * 条件格式化
     */
    @ApiModelProperty("conditionalFormatters")
    public List<ConditionalFormatter> conditionalFormatters = new ArrayList<>();

    /**
     * 维度展现顺序
     */
    @ApiModelProperty("displayOrder")
    public int displayOrder;

    /**
     * 是否开启整列隐藏
     */
    @ApiModelProperty("isHidden")
    public boolean isHidden;

    /**
     * 是否参与自动合并
     */
    @ApiModelProperty("autoMergeDisabled")
    public boolean autoMergeDisabled;

    /**
     * 维度列字段过滤Value 排序列表
     */
    @ApiModelProperty("filterSortList")
    public List<String> filterSortList = new ArrayList<>();

    /**
     * 维度列值文字样式
     */
    @ApiModelProperty("valueStyle")
    public TextStyleProperty valueStyle = new TextStyleProperty();

    /**
     * 对齐方式
     */
    @ApiModelProperty("alignment")
    public int alignment;

    /**
     * ID
     */
    @ApiModelProperty("id")
    public String id = "k" + UUID.randomUUID().toString().hashCode();

    /**
     * 分类（分组）名称
     */
    @ApiModelProperty("labelField")
    public String labelField = "";
}
