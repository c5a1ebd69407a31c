package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 透视表配置
 */

public class PivotTableConfig {

    /**
     * 是否开启横向总计
     */
    @SerializedName(value = "rowTotalEnabled", alternate = "RowTotalEnabled")
    public Boolean rowTotalEnabled = false;

    /**
     * 表头显示位置（总计列显示位置）
     */
    @SerializedName(value = "rowTotalPosition", alternate = "RowTotalPosition")
    public String rowTotalPosition = "right";


    /**
     * 表格大计子汇总方式
     */
    @SerializedName(value = "rowTotalAggregator", alternate = "RowTotalAggregator")
    public String rowTotalAggregator = "sum";


    /**
     * 列冻结列配置
     */
    @SerializedName(value = "frozenColumnCount", alternate = "FrozenColumnCount")
    public int frozenColumnCount;

    /**
     * 令表格大计支持百分比占比汇总  表格可用汇总方式
     */
    @SerializedName(value = "availableCategoriesOfTotal", alternate = "AvailableCategoriesOfTotal")
    public ArrayList<String> availableCategoriesOfTotal = new ArrayList<>();

    /**
     * 表格大计总值方式目标 列|行
     */
    @SerializedName(value = "totalAggregatorTarget", alternate = "TotalAggregatorTarget")
    public String totalAggregatorTarget = "point";

    /**
     * 是否是树形结构数据
     */
    @SerializedName(value = "isTreeData", alternate = "IsTreeData")
    public boolean isTreeData;

    /**
     * 是否开启分组合并
     */
    @SerializedName(value = "autoMergeDisabled", alternate = "AutoMergeDisabled")
    public boolean autoMergeDisabled;

    /**
     * 是否开启隱藏關聯ID組
     */
    @SerializedName(value = "relationIdHidden", alternate = "RelationIdHidden")
    public boolean relationIdHidden = true;

    /**
     * 是否作为明细表
     */
    @SerializedName(value = "useAsDetail", alternate = "UseAsDetail")
    public boolean useAsDetail = false;

    /**
     * 是否使用啰嗦子节点方式显示
     */
    @SerializedName(value = "useVerboseSubDetail", alternate = "UseVerboseSubDetail")
    public boolean useVerboseSubDetail = false;

    /**
     * 是否显示序号
     */
    @SerializedName(value = "showLineNumber", alternate = "ShowLineNumber")
    public boolean showLineNumber = false;

    /**
     * 主题名称
     */
    @SerializedName(value = "theme", alternate = "Theme")
    public String theme;

    /**
     * Key 字段名
     */
    @SerializedName(value = "idKey", alternate = "IdKey")
    public String idKey;

    /**
     * 父节点Key字段名
     */
    @SerializedName(value = "parentIdKey", alternate = "ParentIdKey")
    public String parentIdKey;

    /**
     * 缩进
     */
    @SerializedName(value = "indentIndex", alternate = "IndentIndex")
    public int indentIndex;

    /**
     * 列配置
     */
    @SerializedName(value = "columnConfigs", alternate = "ColumnConfigs")
    public ArrayList<ColumnConfig> columnConfigs = new ArrayList<>();

    /**
     * 修改时间
     */
    @SerializedName(value = "updateTime", alternate = "UpdateTime")
    public long updateTime;

    /**
     * 虚拟字段组
     */
    @SerializedName(value = "virtualColumns", alternate = "VirtualColumns")
    public List<ValueFieldWithExpression> virtualColumns = new ArrayList<>();

    /**
     * 是否开启合计列格式
     */
    @SerializedName(value = "formatTotalColumnEnabled", alternate = "FormatTotalColumnEnabled")
    public boolean formatTotalColumnEnabled = false;

}
