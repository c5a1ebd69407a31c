/*
 * Top-N settings for a chart, mapped by Gson, where each key also accepts a capitalized alternate
 * name on read. Every field has an initializer, and that value stays when the JSON lacks the key.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.DirectionType;
import com.drarenor.chatbi.beans.dtos.chart.enums.EditTopType;
import com.drarenor.chatbi.beans.dtos.chart.enums.SortBy;
import com.google.gson.annotations.SerializedName;

public class EditTopNum {
    @SerializedName(value = "showItemNum", alternate = "ShowItemNum")
    public boolean showItemNum = false;

    @SerializedName(value = "direction", alternate = "Direction")
    public DirectionType direction = DirectionType.BEFORE;

    /**
     * Zero by default, and no range check happens here, so consumers see zero or negative counts
     * as given.
     */
    @SerializedName(value = "num", alternate = "Num")
    public int num = 0;

    //默认为按项取值（ITEM）
    @SerializedName(value = "mode", alternate = "Mode")
    public EditTopType mode = EditTopType.ITEM;
    
    //默认排序维度是"指标值， VALUE "
    @SerializedName(value = "sortBy", alternate = "SortBy")
    public SortBy sortBy = SortBy.VALUE;
}
