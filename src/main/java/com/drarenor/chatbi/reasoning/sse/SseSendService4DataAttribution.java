/*
 * Sends a data-attribution report to an SSE client as a single message-detail event, converted to
 * Traditional Chinese for zh_TW, and later sends an end event carrying success or fail. Unlike the
 * conversation-board stream, the report is neither split nor paced. Both methods log failures
 * instead of throwing, so a failed send does not reach the caller as an exception.
 */
package com.drarenor.chatbi.reasoning.sse;

import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.common.enums.SseEventlEnum;
import com.drarenor.chatbi.common.util.SseEmitterUtils;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SseSendService4DataAttribution {

    private static final Logger log = LoggerFactory.getLogger(SseSendService4DataAttribution.class);

    /**
     * msg goes out whole in one event, however long it is.
     */
    public void sendReportDetail(String requestId, String locale, String msg) {
        try {
            // 数据归因报告内容
            String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
            EventData reportDetailEventData = new EventData(
                    SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                    SseEventlEnum.SseEventDataTypeEnum.DATA_ATTRIBUTION_REPORT.getType(),
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    answer,
                    "success");
            SseEmitterUtils.sendEventDataReduceLog(requestId, reportDetailEventData);
        } catch (Exception e) {
            log.error("发送构归因报告内容异常：{}", e);
        }
    }

    /**
     * Uses the same completion event type as the end of the conversation-board analysis, with its
     * status taken from success.
     */
    public void sendReportEnd(String requestId, boolean success) {
        try {
            //数据归因结束
            EventData reportEndEventData = new EventData(
                    SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                    null,
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    null,
                    success ? "success" : "fail");
            SseEmitterUtils.sendEventData(requestId, reportEndEventData);
        } catch (Exception e) {
            log.error("发送构归因报告结束异常：{}", e);
        }
    }
}
