/*
 * Turns a model-produced compact query JSON (keys such as F, S, W, G, O and L) into one solution
 * step and returns it through the pipeline Output. doProcess first works out which context key
 * holds that JSON and prepares an error reply. It rejects outputs that carry an R key or contain
 * CASE WHEN, then deep-copies the JSON. It then runs the from, select, where, group, having, order
 * and limit processors in a fixed order, each writing into one shared step object. The finished
 * step gets a default sort, is checked for a non-empty select, and tags time and main-dimension
 * fields in the context's dataTag list.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.processor.EasyFromProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasyHavingProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasyJoinProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasyOrderProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasySelectProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasySortProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.EasyWhereProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.LimitProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.SortProcesser;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyConvertorWrapperExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(EasyConvertorWrapperExecutor.class);

    /**
     * Runs doProcess end to end against a fixed dataset description and a fixed model output, so
     * no pipeline input is needed.
     */
    public Output testEasySql() {
        JSONObject context = new JSONObject();
        // The sample's S holds one plain field and one three-part aggregate entry, G already lists
        // product_name, and L is [0,19], which exercises the group supplement and the limit step.
        String gptOutPut = "{\"F\":\"DS20251230144418D7z3q1u6\",\"S\":[\"product_name\",\"Sum(quantity_purchased)#Total_quantity_purchased#购买数量总和\"],\"W\":{\"and\":[\"order_time btw DATE_FORMAT(DATE_SUB(CURDATE(), INTERVAL 1 YEAR), '%Y-01-01')#DATE_FORMAT(DATE_SUB(CURDATE(), INTERVAL 1 YEAR), '%Y-12-31') c\"]},\"G\":[\"product_name\"],\"O\":[\"Total_quantity_purchased#desc\"],\"L\":[0,19],\"mainDimension\":\"product_name\",\"timeDimension\":[],\"T\":\"去年各产品的销售数量排前 20 名产品名称及对应数量\",\"V\":\"3\"}";

        String metricInfoStr = "[{\"queryMode\":1,\"quickQuestion\":\"manual\",\"metricName\":\"订单\",\"modelId\":\"3781396\",\"datasetName\":\"订单\",\"questions\":[],\"description\":\"订单\",\"fieldSchema\":[{\"enums\":[],\"dataType\":\"string\",\"name\":\"order_id\",\"title\":\"订单编号\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"customer_id\",\"title\":\"客户编号\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"customer_name\",\"title\":\"客户名称\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"salesperson_id\",\"title\":\"业务员编号\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"salesperson_name\",\"title\":\"业务员姓名\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"product_id\",\"title\":\"产品编号\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"product_name\",\"title\":\"产品名称\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"date\",\"name\":\"order_time\",\"title\":\"订单时间\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"numeric\",\"name\":\"quantity_purchased\",\"title\":\"购买数量\",\"businessType\":\"Quantity\",\"needPullData\":false,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"unit_price\",\"title\":\"产品单价\",\"businessType\":\"amount\",\"needPullData\":false,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"total_price\",\"title\":\"总价\",\"businessType\":\"amount\",\"needPullData\":false,\"nullStyle\":\"-\"}],\"version\":\"1.0\",\"modules\":[{\"name\":\"供应链管理\",\"subsystems\":[\"销售管理\",\"库存管理\"]},{\"name\":\"客户关系管理\",\"subsystems\":[\"客户信息管理\",\"客户业务管理\"]},{\"name\":\"销售管理\",\"subsystems\":[\"产品定价\",\"销售预测\"]}],\"measures\":[{\"enums\":[],\"data_name\":\"quantity_purchased\",\"data_type\":\"numeric\",\"name\":\"购买数量\",\"businessType\":\"Quantity\",\"needPullData\":false,\"map_field\":\"order_details_504840__quantity_purchased\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"unit_price\",\"data_type\":\"decimal\",\"name\":\"产品单价\",\"businessType\":\"amount\",\"needPullData\":false,\"map_field\":\"order_details_504840__unit_price\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"total_price\",\"data_type\":\"decimal\",\"name\":\"总价\",\"businessType\":\"amount\",\"needPullData\":false,\"map_field\":\"order_details_504840__total_price\",\"nullStyle\":\"-\"}],\"metricId\":\"DS20251230144418D7z3q1u6\",\"entities\":[\"订单\",\"客户\",\"业务员\",\"产品\"],\"modelCode\":\"order_details_504840\",\"billingGoodsId\":\"ChatData-Use-Package-GPT\",\"datasetId\":\"DS20251230144418D7z3q1u6\",\"metrics\":[\"单件销售额\",\"订单总额\",\"销售数量\"],\"lang\":{\"name\":{\"zh_TW\":\"訂單\",\"en_US\":\"订单\",\"zh_CN\":\"订单\"},\"description\":{\"zh_TW\":\"訂單\",\"en_US\":\"订单\",\"zh_CN\":\"订单\"}},\"applicationCode\":\"Maf7b29e34AT\",\"applicationName\":\"智数2.0\",\"dimensions\":[{\"enums\":[],\"data_name\":\"order_id\",\"data_type\":\"string\",\"name\":\"订单编号\",\"needPullData\":true,\"map_field\":\"order_details_504840__order_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"customer_id\",\"data_type\":\"string\",\"name\":\"客户编号\",\"needPullData\":true,\"map_field\":\"order_details_504840__customer_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"customer_name\",\"data_type\":\"string\",\"name\":\"客户名称\",\"needPullData\":true,\"map_field\":\"order_details_504840__customer_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"salesperson_id\",\"data_type\":\"string\",\"name\":\"业务员编号\",\"needPullData\":true,\"map_field\":\"order_details_504840__salesperson_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"salesperson_name\",\"data_type\":\"string\",\"name\":\"业务员姓名\",\"needPullData\":true,\"map_field\":\"order_details_504840__salesperson_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"product_id\",\"data_type\":\"string\",\"name\":\"产品编号\",\"needPullData\":true,\"map_field\":\"order_details_504840__product_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"product_name\",\"data_type\":\"string\",\"name\":\"产品名称\",\"needPullData\":true,\"map_field\":\"order_details_504840__product_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"order_time\",\"data_type\":\"date\",\"name\":\"订单时间\",\"needPullData\":true,\"map_field\":\"order_details_504840__order_time\",\"nullStyle\":\"-\"}]}]";
        mockContext(context,metricInfoStr, gptOutPut);
        return doProcess(context);
    }

    private void mockContext(JSONObject context, String metricInfoStr, String gptOutPut) {
        // scelect_dataSet only has to exist, because initEasyConversionContext checks containsKey
        // alone; its presence makes final_dataSet the metric source and enables the suffixed key
        // names.
        context.put("final_dataSet", JSONObject.parseArray(metricInfoStr));
        context.put("scelect_dataSet", new JSONArray());
        Question question = new Question();
        question.setProductVersion("V2");
        question.setLocale("zh_CN");
        question.setMessage("mock问句");
        context.put("question",question);
        // Both suffixed keys hold the same parsed output, so the lookup succeeds whichever of the
        // two suffixes the product version maps to.
        context.put("nl2ele_easy_V1", JSONObject.parseObject(gptOutPut));
        context.put("nl2ele_easy_V2", JSONObject.parseObject(gptOutPut));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // This call sits outside the try, so anything it throws goes to the caller instead of
        // becoming the error output.
        EasyConversionContext conversionContext = initEasyConversionContext(context);

        try {
            if (!validateGPTOutput(conversionContext)) {
                return buildErrorOutput(conversionContext);
            }

            // The processors below mutate this copy, while GPTEasyJson stays as the model produced
            // it for orgOutPutSql.
            JSONObject easySqlJson = copyAndLogOriginalSql(conversionContext);

            buildSynonymsMap(context);

            JSONObject step = initConversionStep();

            executeConversionFlow(easySqlJson, step, context, conversionContext);

            removeProcessData(step, context);

            addStepAlias(step);

            // The step must be in solutionStep before the two calls below, which both read the
            // select of the last step in that list.
            completeAndAddStepToSolution(conversionContext, step, easySqlJson);

            processSolutionReorder(conversionContext);

            processSolutionDataTag(conversionContext, easySqlJson, context);

        } catch (BussinessException e) {
            // Only the two messages listed in isBusinessExceptionHandled lead to the error output
            // here.
            if (isBusinessExceptionHandled(e, conversionContext)) {
                return buildErrorOutput(conversionContext);
            }
        } catch (Exception e) {
            handleGeneralException(e);
            return buildErrorOutput(conversionContext);
        }

        return buildSuccessOutput(conversionContext);
    }

    // ====== 内部类:转换上下文 ======

    private static class EasyConversionContext {
        /**
         * Holds the steps returned on success; this flow adds exactly one, so its size is 0 or 1.
         */
        JSONArray solutionStep = new JSONArray();
        String name;
        String productVersion;
        String replyKey;
        /**
         * The model output exactly as read from the context; nothing in this class modifies it.
         */
        JSONObject GPTEasyJson;
        JSONArray finalMetric;
        MessageUtils messageUtils;
        String locale;
        /**
         * Reply text built before any validation, so every error path can return it without
         * further lookups.
         */
        String reply;
    }

    private EasyConversionContext initEasyConversionContext(JSONObject context) {
        EasyConversionContext conversionContext = new EasyConversionContext();
        // These defaults stay in effect when scelect_dataSet is absent or the product version
        // matches neither enum code.
        conversionContext.name = "nl2ele_easy";
        conversionContext.productVersion = context.getObject("question", Question.class).getProductVersion();
        conversionContext.replyKey = "message.scrumbi.gpt.analysis.question.error";

        // The two enum codes select different context keys, _V1 or _V2, but share the
        // dataset-specific reply key.
        if (context.containsKey("scelect_dataSet")) {
            if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(conversionContext.productVersion)) {
                conversionContext.name = conversionContext.name + "_V1";
                conversionContext.replyKey = "message.scrumbi.gpt.analysis.dataset.question.error";
            } else if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(conversionContext.productVersion)) {
                conversionContext.name = conversionContext.name + "_V2";
                conversionContext.replyKey = "message.scrumbi.gpt.analysis.dataset.question.error";
            }
        }

        conversionContext.GPTEasyJson = context.getJSONObject(conversionContext.name);
        // The metric list comes from final_dataSet or final_metric, depending on the same
        // scelect_dataSet check used for the key name.
        conversionContext.finalMetric = context.containsKey("scelect_dataSet") ?
                context.getJSONArray("final_dataSet") :
                context.getJSONArray("final_metric");

        conversionContext.messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        conversionContext.locale = context.getObject("question", Question.class).getLocale();

        // Each entry contributes its metricName. The list's toString, for example "[A, B]" for two
        // entries, is the format argument passed into the reply message.
        List<String> metricNames = conversionContext.finalMetric.stream()
                .map(derivedMetric -> ((JSONObject) derivedMetric).getString("metricName"))
                .collect(Collectors.toList());

        conversionContext.reply = conversionContext.messageUtils.getMessageByLangNameWithFormat(
                conversionContext.replyKey, conversionContext.locale, metricNames.toString());

        return conversionContext;
    }

    private boolean validateGPTOutput(EasyConversionContext conversionContext) {
        if (conversionContext.GPTEasyJson == null) {
            return false;
        }

        // Any R key rejects the output, whatever its value; the value is only logged.
        if (conversionContext.GPTEasyJson.containsKey("R")) {
            log.error("analysis GPT JSON is error {}", conversionContext.GPTEasyJson.getString("R"));
            return false;
        }

        String jsonString = conversionContext.GPTEasyJson.toJSONString();
        // This is a case-sensitive substring test over the whole serialized JSON, so it matches
        // CASE WHEN anywhere in the output, but not lowercase case when.
        if (jsonString.contains("CASE WHEN")) {
            log.error("GPT JSON has caseWhen== {}", conversionContext.GPTEasyJson);
            return false;
        }

        log.info("gpt output GPTEasyJson {}", conversionContext.GPTEasyJson);
        return true;
    }

    private JSONObject copyAndLogOriginalSql(EasyConversionContext conversionContext) {
        String jsonString = conversionContext.GPTEasyJson.toJSONString();
        // Serializing and parsing again yields new nested objects, so later changes to S or G do
        // not reach GPTEasyJson.
        JSONObject easySqlJson = JSON.parseObject(jsonString, JSONObject.class);
        log.info("after java supplement easySqlJson {}", easySqlJson);
        return easySqlJson;
    }

    private void buildSynonymsMap(JSONObject context) {
        ConvertorJsonCommonMethod.buildSynonymsMap(context);
    }

    private JSONObject initConversionStep() {
        return new JSONObject();
    }

    private void executeConversionFlow(JSONObject easySqlJson, JSONObject step, JSONObject context,
                                       EasyConversionContext conversionContext) throws BussinessException {
        // This runs first and is given the F value, which is the dataset id in the sample, so the
        // table info is in the step before later processors run.
        new EasyFromProcesser().processTableInfo(easySqlJson, step, easySqlJson.getString("F"), context);

        // This must run before processGroupBy, which receives the G array as it stands at call
        // time.
        supplementGPTGroupElement(easySqlJson);
        log.info("after java supplement easySqlJson {}", easySqlJson);

        new EasySelectProcesser().processSelect(easySqlJson, step, context);
        new EasyWhereProcesser().buildFilter(context, easySqlJson, step);
        ConvertorJsonCommonMethod.buildSimpleShowDefine(context, easySqlJson);
        // The G array passed here can be one that supplementGPTGroupElement has replaced or
        // extended.
        new EasyJoinProcesser().processGroupBy(step, easySqlJson.getJSONArray("G"));
        // The false flag and the having processor handle the filter-or-having pass separately from
        // the where filter built above.
        new EasyHavingProcesser().processFilterOrHaving(easySqlJson, step, false, context);
        new EasyOrderProcesser().processOrderBy(easySqlJson, step);
        new LimitProcesser().processLimit(easySqlJson, step);
    }

    private void removeProcessData(JSONObject step, JSONObject context) {
        // These keys are removed so they do not appear in the returned step; synon2Detail is
        // removed only when the context holds a synonymsMap.
        step.remove("metricInfo");
        if (context.containsKey("synonymsMap")) {
            step.remove("synon2Detail");
        }
    }

    private void addStepAlias(JSONObject step) {
        // The alias is taken from the finished step, so it has to be set after all processors have
        // run.
        step.put("alias", ConvertorJsonCommonMethod.getMetricId(step));
    }

    private void completeAndAddStepToSolution(EasyConversionContext conversionContext,
                                              JSONObject step, JSONObject easySqlJson) {
        // The default sort is applied from the processed copy before the step is appended, so the
        // reordering below sees it.
        new EasySortProcesser().addDefaultSort(easySqlJson, step);
        conversionContext.solutionStep.add(step);
    }

    private void processSolutionReorder(EasyConversionContext conversionContext) throws BussinessException {
        // If the list is empty, reordering is skipped without any error.
        if (conversionContext.solutionStep.size() > 0) {
            JSONArray select = conversionContext.solutionStep
                    .getJSONObject(conversionContext.solutionStep.size() - 1)
                    .getJSONArray("select");
            // An empty select throws convertError, which isBusinessExceptionHandled accepts, so
            // doProcess returns the error reply instead of the step.
            if (CollectionUtils.isEmpty(select)) {
                log.error("简单solutionstep select解析后为空");
                throw new BussinessException("convertError");
            }
            new SortProcesser().reBuildSorts(conversionContext.solutionStep, select);
        }
    }

    private void processSolutionDataTag(EasyConversionContext conversionContext,
                                        JSONObject easySqlJson, JSONObject context) {
        if (conversionContext.solutionStep.size() > 0) {
            JSONArray select = conversionContext.solutionStep
                    .getJSONObject(conversionContext.solutionStep.size() - 1)
                    .getJSONArray("select");

            // A missing timeDimension defaults to an empty list; the sample's empty list still
            // passes through the tagging call.
            List<String> timeDimension = (List) easySqlJson.getOrDefault("timeDimension", new ArrayList<>());
            // The dataTag list is read back from the context and replaced, so tags build up across
            // calls and across earlier entries already in the context.
            context.put("dataTag",
                    ConvertorJsonCommonMethod.buildFieldTypeInDataTag(
                            (List) context.getOrDefault("dataTag", new ArrayList<>()),
                            select, timeDimension, SolutionStepConstants.IS_TIME));

            // The main-dimension pass reads the dataTag list written just above, so its tags are
            // added on top of the time tags.
            String mainDimension = easySqlJson.getString("mainDimension");
            if (StringUtils.isNotEmpty(mainDimension)) {
                context.put("dataTag",
                        ConvertorJsonCommonMethod.buildFieldTypeInDataTag(
                                (List) context.getOrDefault("dataTag", new ArrayList<>()),
                                select, Arrays.asList(mainDimension), SolutionStepConstants.IS_MAIN_DIMENSION));
            }
        }
    }

    private boolean isBusinessExceptionHandled(BussinessException e, EasyConversionContext conversionContext) {
        String errorMsg = e.getMessage();
        // Messages are matched exactly; a null message matches neither value and returns false.
        if ("checkFieldIsFalse".equals(errorMsg) || "convertError".equals(errorMsg)) {
            log.error("Business exception occurred: {}", errorMsg);
            return true;
        }
        return false;
    }

    private void handleGeneralException(Exception e) {
        // After this log, doProcess returns the error output.
        log.error("easy type convertor error: ", e);
    }

    private Output buildErrorOutput(EasyConversionContext conversionContext) {
        // The error result ends the flow with success false and carries only the prepared reply.
        return Output.finish("success", false)
                .keep("reply", conversionContext.reply);
    }

    private Output buildSuccessOutput(EasyConversionContext conversionContext) {
        // The success result passes the step list on and keeps the unmodified model output under
        // orgOutPutSql.
        return Output.through("solutionStep", conversionContext.solutionStep)
                .keep("orgOutPutSql", conversionContext.GPTEasyJson);
    }

    /**
     * GPT生成元素查询要不要补齐GROUP BY节点
     *
     * @param easySqlJson 简单查询原始输出
     */
    private void supplementGPTGroupElement(JSONObject easySqlJson) {
        // A missing or empty S leaves the JSON untouched.
        if (CollectionUtils.isNotEmpty(easySqlJson.getJSONArray("S"))) {
            JSONArray selectArray = easySqlJson.getJSONArray("S");
            // A lone star select has no fields to group by, so G is left as it is.
            if (selectArray.size() == 1 && selectArray.get(0).equals("*")) {
                return;
            }
            boolean hasAggregate = false;
            List<String> fieldList = new ArrayList<>();
            for (int i = 0; i < selectArray.size(); i++) {
                // Entries split on # into one part (plain field), three parts (expression, alias,
                // label), or another count, which is ignored.
                String[] split = selectArray.get(i).toString().split("#");
                // With the sample entry Sum(quantity_purchased)#Total_quantity_purchased#label,
                // the function name read here is Sum, and it counts as an aggregate only if it
                // appears in the group-by list.
                if (split.length == 3) {
                    String aggregate = split[0];
                    if (aggregate.indexOf("(") >= 0) {
                        String aggFunction = aggregate.substring(0, aggregate.indexOf("(")).trim();
                        if (SolutionStepConstants.getGroupByList().contains(aggFunction)) {
                            hasAggregate = true;
                        }
                        // For a DateFormat entry the alias (the second part) is what gets grouped,
                        // because that is the name the output column carries.
                        if ("DateFormat".equals(aggFunction)) {
                            fieldList.add(split[1]);
                        }
                    } else {
                        // A three-part entry with no parenthesis is cut down to its bare field in
                        // S itself, and it does not join the group list.
                        selectArray.set(i, split[0]);
                    }
                }
                // A plain field is grouped under its name with any leading distinct prefix
                // stripped. In the sample, product_name goes into fieldList.
                if (split.length == 1) {
                    String fieldName = split[0].replace("distinct ", "");
                    fieldList.add(fieldName);
                }
            }
            // Grouping is only added when an aggregate sits next to at least one plain or
            // DateFormat field; a select of only aggregates keeps G as it is.
            if (!hasAggregate || CollectionUtils.isEmpty(fieldList)) {
                return;
            }
            JSONArray groupArray = easySqlJson.getJSONArray("G");
            // With no G present, G becomes exactly fieldList. In the sample without its G, that
            // gives G = [product_name].
            if (CollectionUtils.isEmpty(groupArray)) {
                easySqlJson.put("G", fieldList);
                return;
            }
            List<String> groupFieldList = new ArrayList<>();
            for (Object group : groupArray) {
                String groupName = group.toString();
                groupFieldList.add(groupName);
            }
            // Existing group entries keep their order, and only fields not already present are
            // appended. In the sample, G already holds product_name, so it stays [product_name].
            List<String> tempFieldList = new ArrayList<>(fieldList);
            tempFieldList.removeAll(groupFieldList);
            groupFieldList.addAll(tempFieldList);
            easySqlJson.put("G", groupFieldList);
        }
    }
}
