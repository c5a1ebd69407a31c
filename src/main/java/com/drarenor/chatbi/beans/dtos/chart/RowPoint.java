/*
 * Gson-mapped row point holding a key and a summary flag.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class RowPoint {
  @SerializedName(value = "key",alternate = "Key")
  public String key;
  /**
   * Stays true when the JSON omits it.
   */
  @SerializedName(value = "summary",alternate = "Summary")
  public boolean summary = true;


}
