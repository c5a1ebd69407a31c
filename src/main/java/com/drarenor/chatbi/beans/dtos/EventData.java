/*
 * SSE event wrapper whose constructor assigns a random UUID as the event id and nests the step
 * type, message type, content and status in an EventMessage.
 */
package com.drarenor.chatbi.beans.dtos;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * SSE事件：event为事件名（如scrumbi.analysis、message.detail），data为推送给前端的消息体
 */
@Data
public class EventData {

    private String eventId;

    private String event;

    private EventMessage data;

    /**
     * @param event       事件名
     * @param type        步骤类型，如analysic、queryPlan，可为null
     * @param messageType 消息类型，如text
     * @param content     消息内容，可为null
     * @param status      success / fail
     */
    public EventData(String event, String type, String messageType, Object content, String status) {
        // A new random id is made on each construction, so two events with identical content still
        // get distinct ids.
        this.eventId = UUID.randomUUID().toString();
        this.event = event;
        this.data = new EventMessage(type, messageType, content, status);
    }

    @Data
    @AllArgsConstructor
    public static class EventMessage {

        private String type;

        private String messageType;

        private Object content;

        private String status;
    }
}
