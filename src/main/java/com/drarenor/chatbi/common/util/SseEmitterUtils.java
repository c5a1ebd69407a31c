/*
 * Sends EventData objects to server-sent-event streams that SseContext keeps, looked up by string
 * id. Both id-based senders look up the emitter and then delegate to send(SseEmitter, EventData).
 * sendEventData logs each step, while sendEventDataReduceLog logs only on error. isActive checks
 * only whether an emitter is registered under the id.
 */
package com.drarenor.chatbi.common.util;

import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.reasoning.context.SseContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class SseEmitterUtils {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(SseEmitterUtils.class);

    private SseEmitterUtils() {
    }

    /**
     * 发送 EventData 数据
     *
     * @param id        sseEmitterId
     * @param eventData eventData
     * @return boolean
     */
    public static boolean sendEventData(String id, EventData eventData) {
        try {
            log.info("sendEventData.id:{},data:{}",id,eventData);
            // A missing emitter is not an error: it returns false with a warning.
            SseEmitter sseEmitter = SseContext.getSseEmitter(id);
            if (Objects.nonNull(sseEmitter)) {
                send(sseEmitter,eventData);
                log.info("sendEventData is success");
                return true;
            } else {
                log.warn("sendEventData.sseEmitter is null");
                return false;
            }
        } catch (IOException ex) {
            log.error("sendEventData.error:{}", ex);
            return false;
        }
    }

    public static boolean sendEventDataReduceLog(String id, EventData eventData) {
        try {
            SseEmitter sseEmitter = SseContext.getSseEmitter(id);
            if (Objects.nonNull(sseEmitter)) {
                send(sseEmitter,eventData);
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            log.error("sendEventData.error:{}", ex);
            return false;
        }
    }

    /**
     * 发送 EventData 数据
     * @param sseEmitter sseEmitter
     * @param eventData eventData
     * @throws IOException 异常
     */
    public static void send(SseEmitter sseEmitter,EventData eventData) throws IOException {
        // The event id and name are copied from eventData. The payload is its data, or an empty
        // map when data is null, so each event carries a data field.
        EventData.EventMessage data = eventData.getData();
        if (Objects.nonNull(data)) {
            sseEmitter.send(SseEmitter.event()
                    .id(eventData.getEventId())
                    .name(eventData.getEvent()).data(data));
        } else {
            sseEmitter.send(SseEmitter.event()
                    .id(eventData.getEventId())
                    .name(eventData.getEvent()).data(new HashMap<>(0)));
        }
    }

    /**
     * 发送 EventData 数据
     * @param sseEmitterId sseEmitterId
     * @param eventData eventData
     * @throws IOException 异常
     */
    public static void send(String sseEmitterId,EventData eventData) throws IOException {
        // An unknown id is a silent no-op, and callers cannot tell it apart from a successful
        // send.
        SseEmitter sseEmitter = SseContext.getSseEmitter(sseEmitterId);
        if (Objects.nonNull(sseEmitter)) {
            send(sseEmitter,eventData);
        }
    }

    public static boolean isActive(String sseEmitterId) {
        // Presence in SseContext is the only test here. The emitter's completion state is not
        // checked.
        SseEmitter sseEmitter = SseContext.getSseEmitter(sseEmitterId);
        if (Objects.nonNull(sseEmitter)) {
            return true;
        } else {
            return false;
        }
    }
}
