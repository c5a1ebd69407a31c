/*
 * A point field extended with the id of the chart it drills from, mapped by Gson.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class DrillField extends PointField {

    @SerializedName(value = "chartId", alternate = "ChartId")
    public String chartId;

    /**
     * Defaults to "point" when the JSON has no source key.
     */
    @SerializedName(value = "source", alternate = "Source")
    public String source = "point";
}
