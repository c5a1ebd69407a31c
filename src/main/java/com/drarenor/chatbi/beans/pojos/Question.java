/*
 * Carries one question-answering request with its message, model choice, strategy and routing,
 * user, session and scene fields, most of them plain Lombok accessors. Four getters are
 * hand-written so that readers see derived values: the strategy defaults to BALANCE, the GPT model
 * falls back to the strategy's model, the message is boosted by the strategy, and the debug mode
 * is hidden when it needs a scene code that is absent. setMessage reads a quotation-mark switch
 * from ApolloService through the Spring context, so the context must be running before a message
 * is set.
 */
package com.drarenor.chatbi.beans.pojos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.client.GPT_MODEL;
import com.drarenor.chatbi.client.GPT_PROVIDER;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.service.ApolloService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Objects;

/**
 * Lombok's generated equals, hashCode and toString call the getters where they exist, so they see
 * the boosted message, the defaulted strategy and model, and the filtered debug mode rather than
 * the raw fields.
 */
@ApiModel("问答对象")
@EqualsAndHashCode
@ToString
public class Question {

    /**
     * Has no Lombok accessors; setMessage writes it along with simpleMessage, and getMessage
     * returns it.
     */
    @ApiModelProperty(example = "您的问句")
    private String message;

    @ApiModelProperty(value = "您的原始问句", hidden = true)
    @Setter
    @Getter
    private String originMessage;

    @ApiModelProperty(value = "组装后的原始问句", hidden = true)
    @Setter
    @Getter
    private String originFinallyQuestion;
    /**
     * 模型提供商
     */
    @ApiModelProperty(example = "RH")
    @Setter
    @Getter
    private GPT_PROVIDER gptProvider;
    /**
     * 跟踪调试
     */
    @Setter
    @Getter
    private boolean timeTrace = false;
    /**
     * 是否进行解释
     */
    @Setter
    @Getter
    private boolean explain = false;
    /**
     * 使用策略
     */
    @ApiModelProperty(example = "BALANCE", hidden = true)
    @Setter
    private Strategy strategy = Strategy.BALANCE;
    /**
     * 检索场景数量
     */
    @ApiModelProperty(example = "GPT3_5_TURBO", hidden = true)
    @Getter
    @Setter
    private Integer sceneTopK = 3;
    /**
     * 使用的GPT模型：未设置时从使用策略中读取。
     */
    @ApiModelProperty(example = "GPT3_5_TURBO")
    @Setter
    private GPT_MODEL gptModel;
    /**
     * 是否开启推荐问句
     */
    @ApiModelProperty(example = "开启推荐问句")
    @Getter
    @Setter
    private boolean enableDataRecommend = false;
    /**
     * 【内部使用】简体中文问句：使用{@link ZhConverterUtil}将问句转换为简体
     */
    @ApiModelProperty(hidden = true)
    @Setter
    @Getter
    private String simpleMessage;

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String locale;

    /**
     * 认证使用的Token
     */
    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String token;

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String sid;
    /**
     * 路由Key
     */
    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String routerKey;

    /**
     * 用户id
     */
    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String userId;

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String userName;
    /**
     * 多轮对话
     */
    @ApiModelProperty(example = "true")
    @Getter
    @Setter
    private boolean multiDialogue = true;
    /**
     * 场景识别编码：已知该值时，可以输入。场景示例:S202405160001
     */
    @ApiModelProperty(example = "S202405160001", hidden = true)
    @Getter
    @Setter
    private String sceneCode;
    /**
     * 当前模式：1:param；2:pr-param；3:debug；4:test（param、debug、test 未传sceneCode时视为未设置)
     */
    @ApiModelProperty(example = "1:param (sceneCode必传);2:pr-param；3:debug(sceneCode必传)；4:test(sceneCode必传)", hidden = true)
    @Setter
    private String debugMode;

    /**
     * Example: if debugMode equals the code of DebugMode.DEBUG and sceneCode is null, null is
     * returned; once sceneCode is set, the same value is returned unchanged. Any other value, null
     * included, is returned as stored.
     */
    public String getDebugMode() {
        if (DebugMode.PARAM.getCode().equals(this.debugMode) || DebugMode.DEBUG.getCode().equals(this.debugMode)
                || DebugMode.TEST.getCode().equals(this.debugMode)) {
            // Only null is tested, so an empty sceneCode still counts as present.
            if (Objects.isNull(this.sceneCode)) {
                return null;
            }
        }
        return this.debugMode;
    }

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String messageId;

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String ptxId;

    @ApiModelProperty(hidden = true)
    @Getter
    @Setter
    private String sessionId;

    @Getter
    @ApiModelProperty(example = "reneve", hidden = true)
    @Setter
    private String targetId;

    @Getter
    @Setter
    @ApiModelProperty(example = "营收金额", hidden = true)
    private String targetName;

    @Getter
    @ApiModelProperty(example = "应用编码", hidden = true)
    @Setter
    private String appCode;

    @Getter
    @ApiModelProperty(example = "版本号", hidden = true)
    @Setter
    private String version;

    @Getter
    @ApiModelProperty(example = "指标id列表，可以是多个指标，用于订阅和指标导正", hidden = true)
    @Setter
    private List<String> metricIdList;

    @Getter
    @ApiModelProperty(example = "数据集id列表，可以是多个，用于订阅和指标导正", hidden = true)
    @Setter
    private List<String> datasetIdList;

    @Getter
    @ApiModelProperty(example = "当前数据流的模式，metric指标，dataflow场景数据流", hidden = true)
    @Setter
    private String method;

    @Getter
    @ApiModelProperty(example = "助理代号", hidden = true)
    @Setter
    private String asaCode;

    @Getter
    @ApiModelProperty(example = "上下⽂组合消息", hidden = true)
    @Setter
    private String combinationMsg;

    @Getter
    @ApiModelProperty(example = "消息id", hidden = true)
    @Setter
    private String id;

    @Getter
    @ApiModelProperty(example = "是否是流式输出", hidden = true)
    @Setter
    private boolean ifStream = false;

    @Getter
    @Setter
    @ApiModelProperty(example = "强制关闭流式输出")
    private boolean closeStream = false;

    /**
     * Both version fields default to "V1" when the caller sends none.
     */
    @Getter
    @Setter
    @ApiModelProperty(example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V1";

    @Getter
    @Setter
    @ApiModelProperty(example = "V1: 1.0 应用; V2: 2.0 应用")
    private String appVersion = "V1";

    @Getter
    @Setter
    @ApiModelProperty(example = "段落id")
    private String sectionId;

    @Getter
    @Setter
    @ApiModelProperty(example = "娜娜会话id")
    private String messageId4Ania;

    @Getter
    @Setter
    @ApiModelProperty(example = "会话编号")
    private String conversationId;

    @Getter
    @Setter
    @ApiModelProperty(example = "简易问数是否先走COT步骤")
    private boolean useCot = false;

    @Getter
    @Setter
    @ApiModelProperty(example = "简易问数单数据集时是否走通用执行器")
    private boolean useGeneralExecutor = false;

    @Getter
    @Setter
    @ApiModelProperty(example = "简易问数携带的知识：allNounknowledges、allHabitualknowledges")
    private JSONObject knowledge;


    /**
     * 获取使用策略
     * 如果为空，则为默认策略
     */
    public Strategy getStrategy() {
        // The setter accepts null, so the BALANCE default is applied on read as well as at field
        // initialisation.
        return Objects.isNull(strategy) ? Strategy.BALANCE : strategy;
    }
    public GPT_MODEL getGptModel() {
        // An explicit model wins; otherwise the model comes from the effective strategy. Example:
        // gptModel and strategy both null gives BALANCE's model.
        return Objects.isNull(gptModel) ? getStrategy().getGptModel() : gptModel;
    }

    /**
     * 设置message的内容：针对双引号进行处理。
     * 开关值为1时保持原样，否则替换 英文双引号为 转义符号+英文双引号
     */
    public void setMessage(String message) {
        // The bean is looked up on every call, so this setter cannot run outside a started Spring
        // context, including during JSON binding that goes through setters.
        ApolloService apolloService = SpringContextUtil.getBean(ApolloService.class);
        String value = apolloService.getQuestionQuotationMarksSwitch();
        // Only the exact switch value "1" keeps the text as sent. Any other value, null included,
        // escapes quotes: a"b becomes a\"b. A null message then throws on replace.
        if("1".equals(value)) {
            this.message = message;
        } else {
            this.message = message.replace("\"", "\\\"");
        }
        // The simplified copy is taken after escaping, so it contains the added backslashes. A
        // later setSimpleMessage call overwrites it.
        this.simpleMessage = ZhConverterUtil.toSimple(this.message);
    }

    /**
     * 获取使用问句：使用{@link Strategy} 中的问句增强方案对问句进行强化
     */
    public String getMessage() {
        // Reads the field rather than getStrategy, so a null strategy returns the stored message
        // without any boost, even though getStrategy would report BALANCE.
        return Objects.isNull(strategy) ? message : strategy.boostMessage(message);
    }
}
