/*
 * Gates a prompt executor on a context flag keyed by its lowercased name: it runs when the flag is
 * absent or equals "1".
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public abstract class PromptConditionExecutor extends PromptExecutor {

    @Override
    public boolean onCondition(JSONObject context) {
        // Example: a present flag that is blank or "0" gives false.
        return !context.containsKey(getName().toLowerCase()) || (context.containsKey(getName().toLowerCase()) && StringUtils.isNotBlank(context.getString(getName().toLowerCase())) && context.getString(getName().toLowerCase()).equals("1"));
    }

}
