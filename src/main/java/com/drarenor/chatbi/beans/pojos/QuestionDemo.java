/*
 * Carries one chat question together with its tracing, explanation, locale, token and routing
 * options. setMessage escapes double quotes and also derives a simplified-Chinese copy of the
 * message. getMessage passes the stored text through the strategy field's boostMessage, while
 * getStrategy always reports DEMO. equals, hashCode and toString read every value through these
 * getters, so they compare and print the boosted message and the constant strategy.
 */
package com.drarenor.chatbi.beans.pojos;

import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import lombok.Data;

/**
 * 问句
 *
 */
@Data
@ApiModel(value = "问答对象")
public class QuestionDemo {

    /**
     * 问句语句
     */
    @ApiModelProperty(example = "您的问句")
    private String message;
    /**
     * 是否开启本次的探针检测
     */
    private boolean timeTrace = false;
    /**
     * 是否开启解释
     */
    private boolean explain = false;
    /**
     * 问句策略，用于加强输入内容
     */
    @ApiModelProperty(example = "demo.txt", hidden = true)
    private Strategy strategy = Strategy.DEMO;
    /**
     * 简单的message--是一个input内容自动转换的简体中文
     */
    @ApiModelProperty(hidden = true)
    private String simpleMessage;

    /**
     * 用户地区标识
     */
    @ApiModelProperty(hidden = true)
    private String locale;
    /**
     * token
     */
    @ApiModelProperty(hidden = true)
    private String token;
    /**
     * 路由key
     */
    @ApiModelProperty(hidden = true)
    private String routerKey;

    /**
     * Leaves the defaults from the field initialisers: timeTrace and explain are false and
     * strategy is DEMO.
     */
    public QuestionDemo() {
    }

    /**
     * Ignores the field, so a value given to setStrategy affects only getMessage and never what
     * this getter, equals, hashCode or toString report.
     */
    public Strategy getStrategy() {
        return Strategy.DEMO;
    }

    public void setMessage(String message) {
        // Turns every " into \", so he said "hi" is stored as he said \"hi\"; a null argument
        // throws from replace.
        this.message = message.replace("\"", "\\\"");
        // The simplified copy is derived from the already escaped text, and it overwrites any
        // earlier setSimpleMessage value, so setSimpleMessage must come after setMessage to take
        // effect.
        this.simpleMessage = ZhConverterUtil.toSimple(this.message);
    }

    public String getMessage() {
        // Reads the strategy field directly and boosts on every call; after setStrategy(null) it
        // returns the stored escaped text unchanged.
        return Objects.isNull(strategy) ? message : strategy.boostMessage(message);
    }

    public boolean isTimeTrace() {
        return timeTrace;
    }

    public boolean isExplain() {
        return explain;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public String getLocale() {
        return locale;
    }

    public String getToken() {
        return token;
    }

    public String getRouterKey() {
        return routerKey;
    }

    public void setTimeTrace(final boolean timeTrace) {
        this.timeTrace = timeTrace;
    }

    public void setExplain(final boolean explain) {
        this.explain = explain;
    }

    public void setStrategy(final Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Replaces the copy that setMessage derived; a later setMessage overwrites it again.
     */
    public void setSimpleMessage(final String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setRouterKey(final String routerKey) {
        this.routerKey = routerKey;
    }

    /**
     * Because the message is compared through getMessage, two objects with equal stored text can
     * only differ here if their strategy fields boost differently; strategy itself always compares
     * DEMO with DEMO.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof QuestionDemo)) return false;
        final QuestionDemo other = (QuestionDemo) o;
        // Asking the other object as well keeps equality symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        if (this.isTimeTrace() != other.isTimeTrace()) return false;
        if (this.isExplain() != other.isExplain()) return false;
        final java.lang.Object this$message = this.getMessage();
        final java.lang.Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        final java.lang.Object this$strategy = this.getStrategy();
        final java.lang.Object other$strategy = other.getStrategy();
        if (this$strategy == null ? other$strategy != null : !this$strategy.equals(other$strategy)) return false;
        final java.lang.Object this$simpleMessage = this.getSimpleMessage();
        final java.lang.Object other$simpleMessage = other.getSimpleMessage();
        if (this$simpleMessage == null ? other$simpleMessage != null : !this$simpleMessage.equals(other$simpleMessage))
            return false;
        final java.lang.Object this$locale = this.getLocale();
        final java.lang.Object other$locale = other.getLocale();
        if (this$locale == null ? other$locale != null : !this$locale.equals(other$locale)) return false;
        final java.lang.Object this$token = this.getToken();
        final java.lang.Object other$token = other.getToken();
        if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
        final java.lang.Object this$routerKey = this.getRouterKey();
        final java.lang.Object other$routerKey = other.getRouterKey();
        if (this$routerKey == null ? other$routerKey != null : !this$routerKey.equals(other$routerKey)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof QuestionDemo;
    }

    @Override
    public int hashCode() {
        // Folds in each value with multiplier 59, using 79 or 97 for the booleans and 43 for null;
        // with timeTrace true and explain false the first two steps give 1*59+79=138, then
        // 138*59+97=8239.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isTimeTrace() ? 79 : 97);
        result = result * PRIME + (this.isExplain() ? 79 : 97);
        final java.lang.Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        final java.lang.Object $strategy = this.getStrategy();
        result = result * PRIME + ($strategy == null ? 43 : $strategy.hashCode());
        final java.lang.Object $simpleMessage = this.getSimpleMessage();
        result = result * PRIME + ($simpleMessage == null ? 43 : $simpleMessage.hashCode());
        final java.lang.Object $locale = this.getLocale();
        result = result * PRIME + ($locale == null ? 43 : $locale.hashCode());
        final java.lang.Object $token = this.getToken();
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final java.lang.Object $routerKey = this.getRouterKey();
        result = result * PRIME + ($routerKey == null ? 43 : $routerKey.hashCode());
        return result;
    }

    /**
     * Prints the boosted message and the constant strategy rather than the raw fields.
     */
    public java.lang.String toString() {
        return "QuestionDemo(message=" + this.getMessage() + ", timeTrace=" + this.isTimeTrace() + ", explain=" + this.isExplain() + ", strategy=" + this.getStrategy() + ", simpleMessage=" + this.getSimpleMessage() + ", locale=" + this.getLocale() + ", token=" + this.getToken() + ", routerKey=" + this.getRouterKey() + ")";
    }
}
