/*
 * Gson-mapped parameter with three string fields, each an empty string rather than null when the
 * JSON leaves it out.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class SeniorJumpParam {
  @SerializedName(value = "fieldName",alternate = "FieldName")
  public String fieldName = "";
  @SerializedName(value = "globalFilterName",alternate = "GlobalFilterName")
  public String globalFilterName = "";
  @SerializedName(value = "globalFilterId",alternate = "GlobalFilterId")
  public String globalFilterId = "";
}
