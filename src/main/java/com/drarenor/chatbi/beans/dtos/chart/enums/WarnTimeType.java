/*
 * Alert timing modes serialized as "0" or "1"; Gson also reads their camel-case names and the
 * "0.0"/"1.0" forms.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum WarnTimeType {

	@SerializedName(value = "0", alternate = {"immediatelyWarning", "0.0"})
	IMMEDIATELYWARNING,//即时预警
	@SerializedName(value = "1", alternate = {"timingWarning", "1.0"})
	TIMINGWARNING,//定时预警
	;

}
