/*
 * Extends ResultBean with two optional debug lists. The ok factories build a success result with
 * code SUCCESS_CODE and msg "success", and the with methods return this, so calls can chain after
 * ok.
 */
package com.drarenor.chatbi.beans.vos;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 带调试信息的返回结果：按请求开关附加各步骤耗时(timeTrace)与各步骤输出(explain)
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ApiModel("带调试信息的返回结果")
public class ResultBeanExtra<T> extends ResultBean<T> {

    /**
     * Null unless withTimeTrace was called with enable true.
     */
    @ApiModelProperty("各步骤耗时")
    private List<Map<String, String>> timeTrace;

    @ApiModelProperty("各步骤输出")
    private List<Map<String, Output>> explain;

    /**
     * Passes straight to the ResultBean constructor, so both debug fields start null.
     */
    public ResultBeanExtra(Integer code, String msg, T data) {
        super(code, msg, data);
    }

    public static <T> ResultBeanExtra<T> ok() {
        return new ResultBeanExtra<>(SUCCESS_CODE, "success", null);
    }

    public static <T> ResultBeanExtra<T> ok(T data) {
        return new ResultBeanExtra<>(SUCCESS_CODE, "success", data);
    }

    /**
     * 仅在enable为true时附加耗时信息
     */
    public ResultBeanExtra<T> withTimeTrace(boolean enable, List<Map<String, String>> timeTrace) {
        // When enable is false the field is left as it was, not cleared, so a call with false
        // after one with true keeps the earlier trace.
        if (enable) {
            this.timeTrace = timeTrace;
        }
        return this;
    }

    /**
     * 仅在enable为true时附加各步骤输出
     */
    public ResultBeanExtra<T> withExplain(boolean enable, List<Map<String, Output>> explain) {
        if (enable) {
            this.explain = explain;
        }
        return this;
    }
}
