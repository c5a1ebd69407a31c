/*
 * Serialized by Gson only as the lowercase strings "any" and "all", with no numeric forms.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

// 条件逻辑类型（任一/全部）
public enum  ConditionType
{
    @SerializedName(value = "any", alternate = {})
    ANY,
    @SerializedName(value = "all", alternate = {})
    ALL,
    ;
}
