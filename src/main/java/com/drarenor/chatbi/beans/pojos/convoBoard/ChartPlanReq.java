/*
 * Chart-planning request body whose fields all come from BaseReq.
 */
package com.drarenor.chatbi.beans.pojos.convoBoard;

import com.drarenor.chatbi.beans.pojos.BaseReq;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel(value = "图表规划请求体")
public class ChartPlanReq extends BaseReq {
}
