/*
 * Navigation styling handled by Gson: two hex colours and a font size, whose defaults stay when
 * the JSON omits the key, with PascalCase keys also accepted on read.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class NavConfig {
    @SerializedName(value = "navColor", alternate = "NavColor")
    public String navColor = "#3dd4de";

    @SerializedName(value = "noNavColor", alternate = "NoNavColor")
    public String noNavColor = "#2C3B46";

    @SerializedName(value = "navFontSize", alternate = "NavFontSize")
    public int navFontSize = 40;
}
