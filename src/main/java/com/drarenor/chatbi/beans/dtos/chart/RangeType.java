/*
 * Two range operators that Gson writes and reads as "in" and "notIn".
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public enum RangeType {
  @SerializedName("in")
  in,
  @SerializedName("notIn")
  notIn
}
