/*
 * Starts dataset selection by setting "locale_zh" from the question's locale and emitting
 * "scelect_dataSet", which is what DataSetPermissionFilterExecutor waits for.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataSetRouterExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // Only "zh_TW", matched without regard to case, gives traditional Chinese; any other
        // locale gives simplified Chinese.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(context.getObject("question", Question.class).getLocale())? "繁体中文" : "简体中文");
        return Output.through("scelect_dataSet", true);
    }


}
