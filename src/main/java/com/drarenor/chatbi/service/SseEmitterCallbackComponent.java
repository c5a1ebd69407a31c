/*
 * Creates server-sent-event emitters for chat requests and ties their end to an upstream okhttp
 * EventSource kept in SseContext under the same id. Each generateSseEmitter overload registers a
 * new emitter with a 300000 ms (five-minute) timeout and attaches timeout, error and completion
 * callbacks that all carry that id. On timeout or error the callbacks cancel the upstream event
 * source, if one is registered, and then complete the emitter if it is still registered. On
 * completion the emitter and event source entries are removed from SseContext and the event source
 * is cancelled.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.reasoning.context.SseContext;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.sse.EventSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class SseEmitterCallbackComponent {
    private static final Logger log = LoggerFactory.getLogger(SseEmitterCallbackComponent.class);
    public SseEmitter generateSseEmitter(Question question) {
        // A random UUID without dashes gives a 32-character hex id; it is set on the request
        // before the callbacks are built, so they read the same id the emitter is registered
        // under.
        String id = UUID.randomUUID().toString().replace("-", "");
        question.setId(id);
        // 300000 ms is five minutes; once it passes, Spring runs the TimeoutCallback attached
        // below.
        SseEmitter sseEmitter = new SseEmitter(300000L);
        SseContext.setSseEmitter(id, sseEmitter);

        sseEmitter.onTimeout(new TimeoutCallback(question, question.getId()));
        sseEmitter.onError(new ErrorCallback(question, question.getId()));
        sseEmitter.onCompletion(new CompletionCallback(question, question.getId()));

        return sseEmitter;
    }

    /**
     * Same steps as the Question overload, for the lighter request type.
     */
    public SseEmitter generateSseEmitter(QuestionLite question) {
        String id = UUID.randomUUID().toString().replace("-", "");
        question.setId(id);
        SseEmitter sseEmitter = new SseEmitter(300000L);
        SseContext.setSseEmitter(id, sseEmitter);

        sseEmitter.onTimeout(new TimeoutCallback(question, question.getId()));
        sseEmitter.onError(new ErrorCallback(question, question.getId()));
        sseEmitter.onCompletion(new CompletionCallback(question, question.getId()));

        return sseEmitter;
    }

    /**
     * Same steps again, for a planning request.
     */
    public SseEmitter generateSseEmitter(QuestionPlanningReq question) {
        String id = UUID.randomUUID().toString().replace("-", "");
        question.setId(id);
        SseEmitter sseEmitter = new SseEmitter(300000L);
        SseContext.setSseEmitter(id, sseEmitter);

        sseEmitter.onTimeout(new TimeoutCallback(question, question.getId()));
        sseEmitter.onError(new ErrorCallback(question, question.getId()));
        sseEmitter.onCompletion(new CompletionCallback(question, question.getId()));

        return sseEmitter;
    }

    /**
     * Uses the caller's id as given, neither generating one nor writing it onto the request; here
     * the request object only feeds the callbacks' log lines.
     */
    public SseEmitter generateSseEmitter(Object question, String id) {
        SseEmitter sseEmitter = new SseEmitter(300000L);
        SseContext.setSseEmitter(id, sseEmitter);

        sseEmitter.onTimeout(new TimeoutCallback(question, id));
        sseEmitter.onError(new ErrorCallback(question, id));
        sseEmitter.onCompletion(new CompletionCallback(question, id));

        return sseEmitter;
    }

    /**
     * Runs when the emitter reports an error; the request object is serialised to JSON only for
     * logging.
     */
    private class ErrorCallback implements Consumer<Throwable> {
        private String id;
        private Object sseEventParam;

        private ErrorCallback(Object sseEventParam, String id) {
            this.sseEventParam = sseEventParam;
            this.id = id;
        }

        public void accept(Throwable t) {
            log.error("SseEmitterCallbackComponent.ErrorCallback sseEventParam:{}, errorInfo:{}", JSONObject.toJSONString(this.sseEventParam), t);
            EventSource scrumbiEventSource;

            try {
                // Cancels the upstream stream registered for this id, if any; a failure while
                // doing so is logged and still leaves the emitter to be completed in finally.
                scrumbiEventSource = SseContext.getScrumbiEventSource(this.id);
                if (scrumbiEventSource != null) {
                    scrumbiEventSource.cancel();
                }
            } catch (Exception e) {
                log.error("SseEmitterCallbackComponent.ErrorCallback is error sseEventParam:{}, errorInfo:{}", JSONObject.toJSONString(this.sseEventParam), e);
            } finally {
                stop(this.sseEventParam, this.id);
            }
        }
    }

    /**
     * Same cancel-then-complete flow as ErrorCallback, run when the five-minute timeout passes and
     * logged at info level.
     */
    private class TimeoutCallback implements Runnable {
        private String id;
        private Object sseEventParam;

        private TimeoutCallback(Object sseEventParam, String id) {
            this.sseEventParam = sseEventParam;
            this.id = id;
        }

        public void run() {
            log.info("SseEmitterCallbackComponent.TimeoutCallback sseEventParam:{}", JSONObject.toJSONString(this.sseEventParam));
            EventSource scrumbiEventSource;
            try {
                scrumbiEventSource = SseContext.getScrumbiEventSource(this.id);
                if (scrumbiEventSource != null) {
                    scrumbiEventSource.cancel();
                }
            } catch (Exception ex) {
                log.error("SseEmitterCallbackComponent.TimeoutCallback is error sseEventParam:{}, errorInfo:{}", JSONObject.toJSONString(this.sseEventParam), ex);
            } finally {
                stop(this.sseEventParam, this.id);
            }
        }
    }

    /**
     * Clears both SseContext entries for the id once the emitter has completed.
     */
    private class CompletionCallback implements Runnable {
        private String id;
        private Object sseEventParam;

        private CompletionCallback(Object sseEventParam, String id) {
            this.sseEventParam = sseEventParam;
            this.id = id;
        }

        public void run() {
            try {
                SseContext.removeSseEmitter(this.id);
                log.info("SseEmitterCallbackComponent.CompletionCallback send sseEventParam:{},{}", JSONObject.toJSONString(this.sseEventParam));
            } catch (Exception e) {
                log.info("SseEmitterCallbackComponent.CompletionCallback is error send sseEventParam:{},errorInfo:{}", JSONObject.toJSONString(this.sseEventParam), e);
            } finally {
                // Kept in finally so the event source is still cleared if removing the emitter
                // throws; it is read before its entry is removed so the reference is still there
                // to cancel.
                EventSource scrumbiEventSource = SseContext.getScrumbiEventSource(this.id);
                SseContext.removeScrumbiEventSource(this.id);
                if (scrumbiEventSource != null) {
                    scrumbiEventSource.cancel();
                }
            }

        }
    }
    /**
     * Completes the emitter only while it is still registered; after CompletionCallback has
     * removed the entry, a later stop does nothing.
     */
    private void stop(Object sseEventParam, String id) {
        SseEmitter sseEmitter = SseContext.getSseEmitter(id);
        if (Objects.nonNull(sseEmitter)) {
            sseEmitter.complete();
        }

    }
}
