/*
 * Gson-mapped text styles for the title, the data values and the unit text. Each is a
 * TextStyleProperty created at construction, so none starts out null.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class TextStyle {
  /** 标题样式*/
  @SerializedName(value = "titleStyle", alternate = "TitleStyle")
  public TextStyleProperty titleStyle = new TextStyleProperty();
  /** 数据 数值样式*/
  @SerializedName(value = "valueStyle", alternate = "ValueStyle")
  public TextStyleProperty valueStyle = new TextStyleProperty();
  /** 文本单位 样式*/
  @SerializedName(value = "unitStyle", alternate = "UnitStyle")
  public TextStyleProperty unitStyle = new TextStyleProperty();
}
