/*
 * Gson-mapped table display settings: total and subtotal flags, a compute mode, value fields,
 * merge, sort and point lists. Every field has an explicit default, so a partial JSON object still
 * yields usable values.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TableConfig {
  /** 小计*/
  @SerializedName(value = "showRowTotal", alternate = "ShowRowTotal")
  public boolean showRowTotal = false;
  /** 计算方式 */
  @SerializedName(value = "rowCompute", alternate = "RowCompute")
  public int rowCompute = 0;

  /** 合计*/
  @SerializedName(value = "showColumnTotal", alternate = "ShowColumnTotal")
  public boolean showColumnTotal = false;
  /** 计算值字段*/
  @SerializedName(value = "values", alternate = "Values")
  public List<ColumnTotalValueField> values = new ArrayList<>();

  /**
   * Merging is on by default, unlike the other boolean flags here, which all default to false.
   */
  @SerializedName(value = "isMerge", alternate = "IsMerge")
  public boolean isMerge = true;

  @SerializedName(value = "rowColumn", alternate = "RowColumn")
  public boolean rowColumn = false;

  /**
   * Starts as an empty RowSort whose prop and order are null, not as a null reference.
   */
  @SerializedName(value = "order", alternate = "Order")
  public RowSort order = new RowSort();

  @SerializedName(value = "subTotal", alternate = "SubTotal")
  public boolean subTotal = false;

  @SerializedName(value = "addLineNum", alternate = "AddLineNum")
  public boolean addLineNum = false;

  @SerializedName(value = "points", alternate = "Points")
  public List<RowPoint> points = new ArrayList<>();
}
