/*
 * Pairs a region id with a LangModel title, which starts as an empty LangModel rather than null.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class PointLangModel {

    /**
     * 区域名
     */
    @SerializedName(value = "id", alternate = "Id")
    public String id;
    /**
     * 文本头
     */
    @SerializedName(value = "title", alternate = "Title")
    public LangModel title = new LangModel();

}
