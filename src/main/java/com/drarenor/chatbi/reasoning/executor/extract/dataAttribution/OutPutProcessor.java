/*
 * Tags each output field of the last step in a multi-step JSON query plan with a canonical role
 * name and a display label. processJsonString parses the plan, walks the last step's "S.field"
 * list, picks a Suffix constant for each field with Suffix.of, and rewrites the field in place
 * with doReplace into the form "expr#RoleName#label". Plans without steps, without "S" in the last
 * step, or with an empty field list are returned as the original string. main prints a sample plan
 * before and after processing.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

public class OutPutProcessor {

    public static String processJsonString(String jsonString, JSONObject context) {
        JSONObject jsonObject = JSONObject.parseObject(jsonString);
        JSONArray steps = jsonObject.getJSONArray("step");
        if (CollectionUtils.isEmpty(steps))
            return jsonString;
        // Only the last step is rewritten; earlier steps keep their fields as they are.
        JSONObject lastStep = steps.getJSONObject(steps.size() - 1);
        JSONObject sObject = lastStep.getJSONObject("S");
        if (Objects.isNull(sObject))
            return jsonString;
        JSONArray fields = sObject.getJSONArray("field");
        if (CollectionUtils.isEmpty(fields))
            return jsonString;
        for (int i = 0; i < fields.size(); i++) {
            String originalField = fields.getString(i);
            // For example, "value_change" has no '#', matches ValueChange through an alias and
            // becomes "value_change#ValueChange#增长值". "Step1.Month" matches nothing and stays
            // unchanged through OTHER.
            String processedField = Suffix.of(originalField).doReplace(originalField, context);
            fields.set(i, processedField);
        }
        return jsonObject.toJSONString();
    }

    /**
     * Each constant pairs a label function, which receives the context, with case variants of its
     * name that are looked for inside a field. Only DimensionValue reads the context, taking the
     * title from its "recommended_dimension" object, so that object must be present whenever such
     * a field appears.
     */
    enum Suffix {
        OTHER(context -> "", new String[] {}) {
            @Override
            public String doReplace(String field, JSONObject context) {
                return field;
            }
        },
        CurrentValue(context -> "当期值", new String[] { "CurrentValue", "currentValue", "current_value", "currentvalue", "current_Value", "Current_Value" }),
        PreValue(context -> "上期值", new String[] { "PreValue", "preValue", "pre_value", "prevalue", "pre_Value", "Pre_Value" }),
        ValueChange(context -> "增长值", new String[] { "ValueChange", "valueChange", "value_change", "valuechange", "value_Change", "Value_Change" }),
        GrowthRate(context -> "环比增长", new String[] { "GrowthRate", "growthRate", "growth_rate", "growthrate", "growth_Rate", "Growth_Rate" }),
        DimensionValue(context -> context.getJSONObject("recommended_dimension").getString("title"), new String[] { "DimensionValue", "dimensionValue", "dimension_value", "dimensionvalue", "dimension_Value", "Dimension_Value" });

        public String getSuffix(JSONObject context) {
            return suffix.apply(context);
        }

        /**
         * Passes a null context, which suits only the constants whose label ignores the context.
         */
        public String getSuffix() {
            return suffix.apply(null);
        }

        /**
         * Case-insensitive containment, so "Step1.CurrentValueX" still counts as CurrentValue.
         */
        public boolean is(String field) {
            return field.toLowerCase().contains(name().toLowerCase());
        }

        private Function<JSONObject, String> suffix;
        private String[] alias;

        /**
         * Constants are tried in declaration order and the first match wins. OTHER comes first and
         * matches any field containing "other", which then passes through unchanged.
         */
        public static Suffix of(String field) {
            for (Suffix suffix : Suffix.values()) {
                if (suffix.is(field)) {
                    return suffix;
                }
                if (Stream.of(suffix.alias).filter(alias -> field.toLowerCase().contains(alias.toLowerCase())).findFirst().isPresent()) {
                    return suffix;
                }
            }
            return OTHER;
        }

        public String doReplace(String field, JSONObject context) {
            // With one '#', as in "Step1.CUSTOMER_NAME#DimensionValue", only the label is
            // appended. With none, the label function's string form is put in as a placeholder
            // middle part. With two or more, nothing is added. ensureFormat then sets the middle
            // part to the constant name in every case.
            long count = field.chars().filter(ch -> ch == '#').count();
            String fieldReplaced = field;
            if (count == 1) {
                fieldReplaced = field + "#" + getSuffix(context);
            }
            if (count == 0) {
                fieldReplaced = field + "#" + this.suffix + "#" + getSuffix(context);
            }
            fieldReplaced = ensureFormat(fieldReplaced);
            return fieldReplaced;
        }

        /**
         * Replaces the text between the first and second '#' with name() and keeps everything from
         * the second '#' on. The field needs at least two '#', which doReplace guarantees when it
         * adds parts; "a#pre_value#上期值" gives "a#PreValue#上期值".
         */
        private String ensureFormat(String field) {
            int firstHash = field.indexOf('#');
            int secondHash = field.indexOf('#', firstHash + 1);
            String prefix = field.substring(0, firstHash + 1);
            String suffix = field.substring(secondHash);
            return prefix + name() + suffix;
        }

        Suffix(final Function<JSONObject, String> suffix, final String[] alias) {
            this.suffix = suffix;
            this.alias = alias;
        }
    }
    /**
     * Sample plan whose last step has fields with zero or one '#'.
     */
    static String test ="{\"step\":[{\"as\":\"Step1\",\"F\":{\"metric\":\"DS20250604144952rcit03BL\"},\"C\":{\"CurrentMonthOrderAmount|amount\":[\"Sum(DOCAMT)#CurrentMonthOrderAmount#订单金额\"],\"Month|date\":[\"DateFormat(DOC_DATE,M)#Month#月份\"]},\"W\":{\"and\":[\"DOC_DATEbtw'2024-01-01'#'2024-01-31'c\"]},\"G\":[\"CUSTOMER_NAME\",\"Month\"],\"S\":{\"field\":[\"CUSTOMER_NAME\",\"Month\",\"CurrentMonthOrderAmount\"]}},{\"as\":\"Step2\",\"F\":{\"step\":\"Step1\"},\"C\":{\"PreviousMonthOrderAmount|amount\":[\"Sum(DOCAMT)#PreviousMonthOrderAmount#上期订单金额\"],\"PreviousMonth|date\":[\"DateFormat(DATE_SUB(DOC_DATE,INTERVAL1MONTH),M)#PreviousMonth#上期月份\"]},\"G\":[\"CUSTOMER_NAME\",\"PreviousMonth\"],\"S\":{\"field\":[\"CUSTOMER_NAME\",\"PreviousMonth\",\"PreviousMonthOrderAmount\"]}},{\"as\":\"Step3\",\"F\":{\"step\":\"Step1\"},\"J\":[{\"joinType\":\"inner\",\"F\":{\"step\":\"Step2\"},\"on\":[\"Step1.CUSTOMER_NAMEeqStep2.CUSTOMER_NAME\"]}],\"C\":{\"ValueChange|amount\":[\"Minus(CurrentMonthOrderAmount,PreviousMonthOrderAmount)#ValueChange#数值变化量\"],\"GrowthRate|Rate\":[\"GrowthRate(CurrentMonthOrderAmount,PreviousMonthOrderAmount)#GrowthRate#环比值\"]},\"S\":{\"field\":[\"Step1.CUSTOMER_NAME#DimensionValue\",\"Step1.Month\",\"Step1.CurrentMonthOrderAmount\",\"Step2.PreviousMonthOrderAmount\",\"value_change\",\"GrowthRate#growth_rate\"]}}],\"mainDimension\":\"DimensionValue\",\"timeDimension\":[\"Month\"],\"showDefine\":{\"showType\":{\"type\":{\"title\":\"2024年1月订单金额按客户简称分组及环比情况\",\"value\":\"0\"}}}}";
    /**
     * Same plan with three-part fields, so only the middle part is normalised.
     */
    static String test2="{\"step\":[{\"as\":\"Step1\",\"F\":{\"metric\":\"DS20250604144952rcit03BL\"},\"C\":{\"CurrentMonthOrderAmount|amount\":[\"Sum(DOCAMT)#CurrentMonthOrderAmount#订单金额\"],\"Month|date\":[\"DateFormat(DOC_DATE,M)#Month#月份\"]},\"W\":{\"and\":[\"DOC_DATEbtw'2024-01-01'#'2024-01-31'c\"]},\"G\":[\"CUSTOMER_NAME\",\"Month\"],\"S\":{\"field\":[\"CUSTOMER_NAME\",\"Month\",\"CurrentMonthOrderAmount\"]}},{\"as\":\"Step2\",\"F\":{\"step\":\"Step1\"},\"C\":{\"PreviousMonthOrderAmount|amount\":[\"Sum(DOCAMT)#PreviousMonthOrderAmount#上期订单金额\"],\"PreviousMonth|date\":[\"DateFormat(DATE_SUB(DOC_DATE,INTERVAL1MONTH),M)#PreviousMonth#上期月份\"]},\"G\":[\"CUSTOMER_NAME\",\"PreviousMonth\"],\"S\":{\"field\":[\"CUSTOMER_NAME\",\"PreviousMonth\",\"PreviousMonthOrderAmount\"]}},{\"as\":\"Step3\",\"F\":{\"step\":\"Step1\"},\"J\":[{\"joinType\":\"inner\",\"F\":{\"step\":\"Step2\"},\"on\":[\"Step1.CUSTOMER_NAMEeqStep2.CUSTOMER_NAME\"]}],\"C\":{\"ValueChange|amount\":[\"Minus(CurrentMonthOrderAmount,PreviousMonthOrderAmount)#ValueChange#数值变化量\"],\"GrowthRate|Rate\":[\"GrowthRate(CurrentMonthOrderAmount,PreviousMonthOrderAmount)#GrowthRate#环比值\"]},\"S\":{\"field\":[\"Step1.CUSTOMER_NAME#DimensionValue#客户简称\",\"Step1.Month\",\"Step1.CurrentMonthOrderAmount#current_value#当前值\",\"Step2.PreviousMonthOrderAmount#pre_value#上期值\",\"ValueChange#value_change#变化量\",\"GrowthRate#growth_rate#环比\"]}}],\"mainDimension\":\"DimensionValue\",\"timeDimension\":[\"Month\"],\"showDefine\":{\"showType\":{\"type\":{\"title\":\"2024年1月订单金额按客户简称分组及环比情况\",\"value\":\"0\"}}}}";

    /**
     * Prints test2 before and after processing, with a context that holds the
     * "recommended_dimension" title needed by DimensionValue fields.
     */
    public static void main(String[] args) {
        System.err.println("before$$$$$$$$$$$$$$$$$$$$");
        System.err.println(JSONObject.toJSONString(JSONObject.parse(test2), SerializerFeature.PrettyFormat));
        System.err.println("after$$$$$$$$$$$$$$$$$$$$");
        JSONObject title =new JSONObject();
        title.put("title","客户简称");
        JSONObject recommended_dimension =new JSONObject();
        recommended_dimension.put("recommended_dimension",title);
        System.err.println(JSONObject.toJSONString(JSONObject.parse(processJsonString(test2,recommended_dimension)), SerializerFeature.PrettyFormat));
    }
}
