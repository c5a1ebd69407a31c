/*
 * Holds a chart's display properties for Gson: the background and its image size, the main and
 * secondary Y axis ranges, axis text direction and grid styles, text styles for the legend,
 * embedded text, real values and point labels, bubble, quadrant and matrix settings, and the show
 * or hide switches for axes, totals and export. Every nested style object is created along with
 * the instance, so a new Property never holds them as null. The constructor then adjusts four font
 * sizes, which only works because the field initializers have already built those objects.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * The four BigDecimal bounds start null, so an unset axis bound can be told apart from zero.
 * bubbleSymbolSize holds two sizes, 20 and 100, and bubbleColor holds a single colour; a JSON
 * array replaces the whole default array. Other defaults include funnel shape 1, bar width 70 and
 * X label width 150. Each key is written in camelCase and is also read in PascalCase, for example
 * "XAxisShow" or "xAxisShow".
 */
public class Property {

    /**
     * 背景颜色
     */
    @SerializedName(value = "background", alternate = "Background")
    public String background;

    /**
     * 背景图片
     */
    @SerializedName(value = "backImage", alternate = "BackImage")
    public String backImage;

    /**
     * 背景图片宽度
     */
    @SerializedName(value = "imageWidth", alternate = "ImageWidth")
    public int imageWidth;

    /**
     * 背景图片高度
     */
    @SerializedName(value = "imageHeight", alternate = "ImageHeight")
    public int imageHeight;

    /**
     * Y轴最小值
     */
    @SerializedName(value = "min", alternate = "Min")
    public BigDecimal min = null;

    /**
     * Y轴最大值
     */
    @SerializedName(value = "max", alternate = "Max")
    public BigDecimal max = null;

    /**
     * 副Y轴最小值
     */
    @SerializedName(value = "secondMin", alternate = "SecondMin")
    public BigDecimal secondMin = null;

    /**
     * 副Y轴最大值
     */
    @SerializedName(value = "secondMax", alternate = "SecondMax")
    public BigDecimal secondMax = null;

    /**
     * X轴标签倾斜
     */
    @SerializedName(value = "isXAsixLabelOblique", alternate = "IsXAsixLabelOblique")
    public boolean isXAsixLabelOblique;

    /**
     * 文本样式属性
     */
    @SerializedName(value = "textStyle", alternate = "TextStyle")
    public TextStyle textStyle = new TextStyle();

    /**
     * XAis内X轴文本方向
     */
    @SerializedName(value = "xTextDirection", alternate = "XTextDirection")
    public int xTextDirection = 0;

    /**
     * XAis内Y轴文本方向
     */
    @SerializedName(value = "yTextDirection", alternate = "YTextDirection")
    public int yTextDirection = 0;

    /**
     * XAis内X轴网格样式
     */
    @SerializedName(value = "xAxisGridStyle", alternate = "XAxisGridStyle")
    public int xAxisGridStyle = 0;

    /**
     * XAis内Y轴网格样式
     */
    @SerializedName(value = "yAxisGridStyle", alternate = "YAxisGridStyle")
    public int yAxisGridStyle = 0;

    /**
     * XAis内点上的名称
     */
    @SerializedName(value = "showPointName", alternate = "ShowPointName")
    public boolean showPointName = false;

    /**
     * 图例文本样式信息
     */
    @SerializedName(value = "legendTextStyle", alternate = "LegendTextStyle")
    public TextStyleProperty legendTextStyle = new TextStyleProperty();

    /**
     * 嵌入文本样式信息
     */
    @SerializedName(value = "embededTextStyle", alternate = "EmbededTextStyle")
    public TextStyleProperty embededTextStyle = new TextStyleProperty();

    /**
     * 真实值文本样式信息
     */
    @SerializedName(value = "realValueTextStyle", alternate = "RealValueTextStyle")
    public TextStyleProperty realValueTextStyle = new TextStyleProperty();

    /**
     * 点名称文本样式信息
     */
    @SerializedName(value = "pointLabelTextStyle", alternate = "PointLabelTextStyle")
    public TextStyleProperty pointLabelTextStyle = new TextStyleProperty();

    /**
     * 气泡图类型中的气泡大小合集
     */
    @SerializedName(value = "bubbleSymbolSize", alternate = "BubbleSymbolSize")
    public int[] bubbleSymbolSize = {20, 100};

    /**
     * 气泡图类型中的气泡背景颜色
     */
    @SerializedName(value = "bubbleColor", alternate = "BubbleColor")
    public String[] bubbleColor = {"#0070C0"};

    /**
     * 气泡图象限配置
     */
    @SerializedName(value = "quadrant", alternate = "Quadrant")
    public Quadrant quadrant = new Quadrant();

    /**
     * 颜色配置锁定
     */
    @SerializedName(value = "colorSettingLock", alternate = "ColorSettingLock")
    public boolean colorSettingLock = false;

    /**
     * 矩阵图象限配置
     */
    @SerializedName(value = "matrix", alternate = "Matrix")
    public Matrix matrix = new Matrix();

    /**
     * 漏斗图类型
     */
    @SerializedName(value = "shape", alternate = "Shape")
    public int shape = 1;

    /**
     * 仪表盘当前值总计
     */
    @SerializedName(value = "showTotal", alternate = "ShowTotal")
    public boolean showTotal = false;

    /**
     * 显示图例值
     */
    @SerializedName(value = "legendShowValue", alternate = "LegendShowValue")
    public boolean legendShowValue = false;

    /**
     * 是否显示X轴
     */
    @SerializedName(value = "xAxisShow", alternate = "XAxisShow")
    public boolean xAxisShow = true;

    /**
     * 是否显示X轴轴线
     */
    @SerializedName(value = "xAxisAxisLineShow", alternate = "XAxisAxisLineShow")
    public boolean xAxisAxisLineShow = true;

    /**
     * 是否显示Y轴
     */
    @SerializedName(value = "yAxisShow", alternate = "YAxisShow")
    public boolean yAxisShow = true;

    /**
     * 是否显示副Y轴
     */
    @SerializedName(value = "yAxisSecondShow", alternate = "YAxisSecondShow")
    public boolean yAxisSecondShow = false;

    /**
     * 图形条宽最大值
     */
    @SerializedName(value = "barMaxWidth", alternate = "BarMaxWidth")
    public int barMaxWidth = 70;

    /**
     * 图形倒角半径
     */
    @SerializedName(value = "borderRadius", alternate = "BorderRadius")
    public int borderRadius = 0;

    /**
     * X轴标签宽度最大值
     */
    @SerializedName(value = "xAxisAxisLabelWidth", alternate = "XAxisAxisLabelWidth")
    public int xAxisAxisLabelWidth = 150;

    /**
     * 是否显示Y轴轴线
     */
    @SerializedName(value = "yAxisAxisLineShow", alternate = "YAxisAxisLineShow")
    public boolean yAxisAxisLineShow = true;

    /**
     * 图表导出禁用
     */
    @SerializedName(value = "disenableExport", alternate = "DisenableExport")
    public boolean disenableExport;

    /**
     * 图表配色
     */
    @SerializedName(value = "colorPack", alternate = "ColorPack")
    public String colorPack;

    /**
     * 堆叠条形图是否显示总计
     */
    @SerializedName(value = "stackBarShowTotal", alternate = "StackBarShowTotal")
    public boolean stackBarShowTotal = false;

    /**
     * 上下分离条形图禁用Y轴联动
     */
    @SerializedName(value = "noLinkAxis2", alternate = "NoLinkAxis2")
    public boolean noLinkAxis2 = false;

    /**
     * Runs after all field initializers, so the four TextStyleProperty objects already exist; it
     * sets legend, embedded and point label text to size 12 and real value text to 14. Gson builds
     * a Property through this no-arg constructor, so these sizes survive only when the JSON omits
     * the style key. If the key is present, Gson parses it into a new TextStyleProperty that
     * replaces the preset one, and its fontSize then comes from the JSON or from
     * TextStyleProperty's own default.
     */
    public Property() {
        legendTextStyle.fontSize = 12;
        embededTextStyle.fontSize = 12;
        realValueTextStyle.fontSize = 14;
        pointLabelTextStyle.fontSize = 12;
    }
}
