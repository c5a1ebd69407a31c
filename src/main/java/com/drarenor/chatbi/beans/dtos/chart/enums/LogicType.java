/*
 * Written by Gson as "0" or "1"; "anyCondition"/"allCondition" and "0.0"/"1.0" also read back to
 * the same constants.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

// 逻辑类型（任一条件/全部条件）
public enum LogicType
{
    @SerializedName(value = "0", alternate = {"anyCondition", "0.0"})
    ANYCONDITION,
    @SerializedName(value = "1", alternate = {"allCondition", "1.0"})
    ALLCONDITION,
    ;
}
