/*
 * Configures quadrants for a bubble chart: a show switch, four named and styled areas, and a
 * crosshair.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * All five nested objects are built when a Quadrant is created and show starts false, so a default
 * chart has its quadrant settings ready but hidden; Gson keeps these objects when their keys are
 * absent and replaces them when present.
 */
public class Quadrant {

    /**
     * 是否显示象限
     */
    @SerializedName(value = "show", alternate = "Show")
    public boolean show = false;

    /**
     * 右上象限
     */
    @SerializedName(value = "upperRightArea", alternate = "UpperRightArea")
    public QuadrantArea upperRightArea = new QuadrantArea();

    /**
     * 左上象限
     */
    @SerializedName(value = "upperLeftArea", alternate = "UpperLeftArea")
    public QuadrantArea upperLeftArea = new QuadrantArea();

    /**
     * 左下象限
     */
    @SerializedName(value = "lowerLeftArea", alternate = "LowerLeftArea")
    public QuadrantArea lowerLeftArea = new QuadrantArea();

    /**
     * 右下象限
     */
    @SerializedName(value = "lowerRightArea", alternate = "LowerRightArea")
    public QuadrantArea lowerRightArea = new QuadrantArea();

    /**
     * 辅助线
     */
    @SerializedName(value = "crosshair", alternate = "Crosshair")
    public Crosshair crosshair = new Crosshair();
}
