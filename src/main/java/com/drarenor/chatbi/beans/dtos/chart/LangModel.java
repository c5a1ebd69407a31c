/*
 * Gson-mapped counterpart of LangDto with public fields; each locale key is also read with a
 * capitalized first letter, such as Zh_CN.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 多语言文本
 */
public class LangModel {

    @SerializedName(value = "zh_CN", alternate = "Zh_CN")
    public String zh_CN;

    @SerializedName(value = "zh_TW", alternate = "Zh_TW")
    public String zh_TW;

    @SerializedName(value = "en_US", alternate = "En_US")
    public String en_US;
}
