/*
 * Gson-mapped sort setting holding a property name and an order string, both null by default.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class RowSort {
  @SerializedName(value = "prop",alternate = "Prop")
  public String prop;
  @SerializedName(value = "order",alternate = "Order")
  public String order;
}
