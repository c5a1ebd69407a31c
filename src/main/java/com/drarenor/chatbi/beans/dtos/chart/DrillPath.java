/*
 * Gson model of a drill path plus the id of its global filter.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class DrillPath {
    @SerializedName(value = "path", alternate = "Path")
    public String path;

    /**
     * Defaults to the literal string "globalFilterId" when that key is absent.
     */
    @SerializedName(value = "globalFilterId", alternate = "GlobalFilterId")
    public String globalFilterId = "globalFilterId";

}
