/*
 * Builds the response object for the lite chat flow from a shared JSONObject context that holds
 * the question, SQL results and model output. The overload that takes a function first rewrites
 * the context's presentation_summary in place through buildShowData, then stores the function's
 * result as data. The overload that takes a string copies highlight, file and sheet details from
 * the context, and translates data into the question's locale when it is a message key. Equality,
 * hashing and toString cover all eight instance fields.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.enums.ChatResult4LiteCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 大模型交互的业务返回VO
 */

@Slf4j
public class ChatResultLiteV2Vo{
    /**
     * Key used both to read the model's analysis from presentation_summary and to write the
     * explained text back under that same key.
     */
    private static final String ANALYSIS = "Analysis";
    private static final String DIMENSION = "dimension";

    /**
     * Set from the code of the ChatResult4LiteCode passed to either factory, so it always matches
     * type's code.
     */
    @ApiModelProperty(value = "0:错误，1：正常 2：多页签导正")
    private int code;

    @ApiModelProperty(value = "type")
    private ChatResult4LiteCode type;

    /**
     * Holds either the function's result or the resolved message text, depending on which factory
     * built the object.
     */
    @ApiModelProperty(value = "data")
    private Object data;

    /**
     * Only the function-based factory sets this, to "special"; the string factory leaves it null.
     */
    @ApiModelProperty(value = "方法")
    private String method;

    //多页签选择
    @ApiModelProperty(value = "多页签选择")
    private List<JSONObject> moreTables;

    /**
     * Read from the context's "processStreamData" entry, with a new empty JSONObject used only
     * when that key is absent.
     */
    private JSONObject processStreamData;


    private String fileUrl;

    /**
     * Set only by the string factory, and only when the context's highLightWord is non-empty.
     */
    private String highLightWord;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ChatResult4LiteCode getType() {
        return type;
    }

    public void setType(ChatResult4LiteCode type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }


    /**
     * buildShowData must run before data.apply so that the function reads the rewritten
     * presentation_summary rather than the raw one.
     */
    public static ChatResultLiteV2Vo createResult(JSONObject context, Function<JSONObject, ?> data, ChatResult4LiteCode chatResultCode) {
        ChatResultLiteV2Vo res = new ChatResultLiteV2Vo();

        buildShowData(context);

        // A value under "processStreamData" that is not a JSONObject fails this cast with a
        // ClassCastException.
        res.setProcessStreamData((JSONObject) context.getOrDefault("processStreamData", new JSONObject()));
        res.setCode(chatResultCode.getCode());
        res.setType(chatResultCode);
        res.setData(data.apply(context));
        res.setMethod("special");

        log.info("lite版本返回结果：{}", res);

        return res;
    }


    /**
     * Builds a result whose data is either plain text or a message key translated into the
     * question's locale.
     */
    public static ChatResultLiteV2Vo createResult(JSONObject context, String data, ChatResult4LiteCode chatResultCode) {
        ChatResultLiteV2Vo res = new ChatResultLiteV2Vo();
        res.setCode(chatResultCode.getCode());
        res.setType(chatResultCode);
        res.setProcessStreamData((JSONObject) context.getOrDefault("processStreamData", new JSONObject()));

        // fileUrl is copied only together with a non-empty highlight word; otherwise both stay
        // null.
        if(StringUtils.isNotEmpty(context.getString("highLightWord"))){
            res.setHighLightWord(context.getString("highLightWord"));
            res.setFileUrl(context.getString("fileUrl"));
        }

        res.setProcessStreamData((JSONObject) context.getOrDefault("processStreamData", new JSONObject()));
        //多页签判断
        if (chatResultCode.getCode() == ChatResult4LiteCode.SHEET_CHECK.getCode()) {
            // Chosen by numeric code, not by enum identity, so any constant sharing SHEET_CHECK's
            // code also gets the sheet list; the raw cast does not check element types.
            res.setMoreTables((List) context.get("more_sheet_list"));
        }

        //获取语言,自动判断code，自动注入msg
        String locale = context.getObject("question", QuestionLite.class).getLocale();

        //正常的返回message
        if(Objects.nonNull(data)){
            MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
            // Text starting with "message.scrumbi" is looked up as a message key for the locale;
            // any other text passes through unchanged, and null data leaves data null.
            res.setData(data.startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(data, locale) : data);
        }

        return res;
    }

    /**
     *  重新组装presentation_summary的展示数据
     */
    public static void buildShowData(JSONObject context){
        JSONObject presentationSummary = context.getJSONObject("presentation_summary");
        if (null != presentationSummary && presentationSummary.containsKey("intent_code")
                && "1".equals(presentationSummary.getString("intent_code"))) {
            JSONArray sqlDataList = context.getJSONArray("sqlDataList");
            if(CollectionUtils.isNotEmpty(sqlDataList)){
                // Drops the first element and publishes the remaining rows; a one-element array
                // leaves data set to an empty array, and an empty or missing one leaves data
                // unset.
                sqlDataList.remove(0);
                presentationSummary.put("data", sqlDataList);
            }
            presentationSummary.put("fileUrl", context.getString("fileUrl"));
            // Copies the original Analysis into summary before the sql_explain step may overwrite
            // Analysis, so summary keeps the model's own text.
            presentationSummary.put("summary", context.getJSONObject("presentation_summary").getString(ANALYSIS));

            // replace removes every occurrence of "explain:", so "explain:sales by region" becomes
            // "sales by region".
            String question = (( QuestionLite)context.getObject("question", QuestionLite.class)).getMessage().replace("explain:","");

            presentationSummary.put("combinationQuestion", question);

            String sqlExplainName = "sql_explain";
            JSONObject sqlExplain = context.getJSONObject(sqlExplainName);

            // Defaults to 0, so the key is present even when sql_explain or its dimension list is
            // missing or empty.
            presentationSummary.put("dimensionCnt",0);

            if(sqlExplain != null){
                if(sqlExplain.containsKey("explain") ){
                    String locale = (( QuestionLite ) context.getObject("question", QuestionLite.class)).getLocale();
                    String explain = sqlExplain.getString("explain");
                    // Only the zh_TW locale converts the explanation to Traditional Chinese; every
                    // other locale keeps the text as it is.
                    presentationSummary.put(ANALYSIS, "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(explain) : explain);
                }

                if( sqlExplain.containsKey(DIMENSION) ){
                    JSONArray dimensionArray = sqlExplain.getJSONArray(DIMENSION);
                    if(CollectionUtils.isNotEmpty(dimensionArray)){
                        // A dimension array of three entries gives dimensionCnt 3.
                        presentationSummary.put("dimensionCnt",dimensionArray.size());
                    }
                }
            }
        }

    }

    public List<JSONObject> getMoreTables() {
        return moreTables;
    }

    public JSONObject getProcessStreamData() {
        return processStreamData;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getHighLightWord() {
        return highLightWord;
    }

    /**
     * Compares code, type, data, method, moreTables, processStreamData, fileUrl and highLightWord,
     * treating two nulls as equal; canEqual lets a subclass refuse the match so equality stays
     * symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ChatResultLiteV2Vo)) return false;
        final ChatResultLiteV2Vo other = (ChatResultLiteV2Vo) o;
        if (!other.canEqual(this)) return false;
        if (this.getCode() != other.getCode()) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$data = this.getData();
        final Object other$data = other.getData();
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        final Object this$method = this.getMethod();
        final Object other$method = other.getMethod();
        if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
        final Object this$moreTables = this.getMoreTables();
        final Object other$moreTables = other.getMoreTables();
        if (this$moreTables == null ? other$moreTables != null : !this$moreTables.equals(other$moreTables))
            return false;
        final Object this$processStreamData = this.getProcessStreamData();
        final Object other$processStreamData = other.getProcessStreamData();
        if (this$processStreamData == null ? other$processStreamData != null : !this$processStreamData.equals(other$processStreamData))
            return false;
        final Object this$fileUrl = this.getFileUrl();
        final Object other$fileUrl = other.getFileUrl();
        if (this$fileUrl == null ? other$fileUrl != null : !this$fileUrl.equals(other$fileUrl)) return false;
        final Object this$highLightWord = this.getHighLightWord();
        final Object other$highLightWord = other.getHighLightWord();
        if (this$highLightWord == null ? other$highLightWord != null : !this$highLightWord.equals(other$highLightWord))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ChatResultLiteV2Vo;
    }

    @Override
    public int hashCode() {
        // Folds the same eight fields with multiplier 59, adding 43 for each null, so objects that
        // are equal by equals hash alike.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getCode();
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        final Object $method = this.getMethod();
        result = result * PRIME + ($method == null ? 43 : $method.hashCode());
        final Object $moreTables = this.getMoreTables();
        result = result * PRIME + ($moreTables == null ? 43 : $moreTables.hashCode());
        final Object $processStreamData = this.getProcessStreamData();
        result = result * PRIME + ($processStreamData == null ? 43 : $processStreamData.hashCode());
        final Object $fileUrl = this.getFileUrl();
        result = result * PRIME + ($fileUrl == null ? 43 : $fileUrl.hashCode());
        final Object $highLightWord = this.getHighLightWord();
        result = result * PRIME + ($highLightWord == null ? 43 : $highLightWord.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The function-based factory logs this string, so every field, data included, reaches the
        // log.
        return "ChatResultLiteV2Vo(code=" + this.getCode() + ", type=" + this.getType() + ", data=" + this.getData() + ", method=" + this.getMethod() + ", moreTables=" + this.getMoreTables() + ", processStreamData=" + this.getProcessStreamData() + ", fileUrl=" + this.getFileUrl() + ", highLightWord=" + this.getHighLightWord() + ")";
    }

    public void setMoreTables(final List<JSONObject> moreTables) {
        this.moreTables = moreTables;
    }

    public void setProcessStreamData(final JSONObject processStreamData) {
        this.processStreamData = processStreamData;
    }

    public void setFileUrl(final String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setHighLightWord(final String highLightWord) {
        this.highLightWord = highLightWord;
    }
}
