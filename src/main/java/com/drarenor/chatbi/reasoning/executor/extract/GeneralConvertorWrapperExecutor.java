/*
 * Converts a model-produced JSON query plan, whose "step" array holds objects keyed by F, C, W, G,
 * S, O, J and similar letters, into a solution-step array for later pipeline stages. doProcess
 * drives the flow: buildParam4Attribution makes sure a Question is in the context,
 * initConversionContext picks the context key that holds the plan and pre-formats the localized
 * error reply, and validateGPTOutput rejects plans carrying "R", "*" or "CASE WHEN". The plan is
 * then deep-copied, the metric schemas are narrowed to those the steps reference, and analysisJson
 * runs each step through a fixed chain of processors that share maps across steps. The shared
 * JSONObject context is mutated along the way (question, final_metric, final_dataSet, metric_size,
 * dataTag). Success returns the steps together with the original plan and dataTag, while every
 * handled failure returns a finished Output with success false and the pre-built reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.processor.AliasProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.ComputeProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.FromProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.GroupByProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.HavingProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.JoinProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.LimitProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.OrderByProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.SelectProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.SortProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.WhereProcesser;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node converts General Type GPT output to Solution JSON.
 * It handles the conversion logic, error handling, and output building.
 */
public class GeneralConvertorWrapperExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(GeneralConvertorWrapperExecutor.class);

    /**
     * Holds no per-instance state; all working state lives in the ConversionContext and
     * ConversionData objects that each doProcess call builds, plus the processor objects
     * analysisJson creates per step.
     */
    public GeneralConvertorWrapperExecutor() {
    }

    /**
     * 测试sql2json
     */
    public void testSql2Json() {
        // Sample two-step plan: Step1 reads a metric through F.metric and computes a Sum and a
        // DateFormat in C, and Step2 reads from Step1 through F.step and computes a running Sum.
        // It also carries mainDimension, timeDimension and showDefine, so every branch at the end
        // of analysisJson is exercised.
        String sqlStr =
            "{\"step\":[{\"as\":\"Step1\",\"F\":{\"metric\":\"DS20260202131545bK9z37nU\"},\"C\":{\"MonthlySalesAmountCNY|amount\":"
                + "[\"Sum(so_amt_cny_t)#MonthlySalesAmountCNY#月度销售订单含税金额(CNY)\"],\"Month|date\":[\"DateFormat(so_date, M)#Month#"
                + "月份\"]},\"W\":{\"and\":[\"so_date btw '2025-01-01'#'2025-12-31' c\"]},\"G\":[\"Month\"],\"S\":{\"field\":[\"Month\","
                + "\"MonthlySalesAmountCNY\"]}},{\"as\":\"Step2\",\"F\":{\"step\":\"Step1\"},\"C\":{\"CumulativeSalesAmountCNY|amount\":"
                + "[\"Sum(MonthlySalesAmountCNY) OVER (ORDER BY Month ASC)#CumulativeSalesAmountCNY#累计销售订单含税金额(CNY)\"]},\"O\":"
                + "[\"Step1.Month#asc\"],\"S\":{\"field\":[\"Step1.Month\",\"Step1.MonthlySalesAmountCNY\",\"CumulativeSalesAmountCNY\"]"
                + "}}],\"mainDimension\":\"Month\",\"timeDimension\":[\"Month\"],\"showDefine\":{\"showType\":{\"type\":"
                + "{\"title\":\"2025年各月销售订单含税金额(CNY)累计趋势\",\"value\":\"5\"}}}}";
        // OrderedField keeps keys in insertion order, so the order of C entries and step keys seen
        // by the processors matches the text.
        JSONObject generalSql = JSON.parseObject(sqlStr, Feature.OrderedField);
        // Sample schema array with one dataset object holding fieldSchema, measures and
        // dimensions. Its metricId equals Step1's F.metric, so filterMetricInfo keeps this entry
        // rather than returning an empty array.
        String ss =
            "[{\"queryMode\":1,\"quickQuestion\":\"manual\",\"metricName\":\"赋能培训-销售订单\",\"modelId\":\"3788180\",\"datasetName\":\"赋能培训-销售订单\",\"questions\":[{\"question"
                + "\":\"2025年度以人民币计算的销售订单含税金额是多少？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年度以人民币计算的销售订单含税金额是多少？\",\"en_US\":\"2025年度"
                + "以人民币计算的销售订单含税金额是多少？\",\"zh_CN\":\"2025年度以人民币计算的销售订单含税金额是多少？\"}}},{\"question\":\"计算2025年度月度累计销售金额：销售金额取以"
                + "人民币计算的销售订单含税金额\",\"lang\":{\"question\":{\"zh_TW\":\"计算2025年度月度累计销售金额：销售金额取以人民币计算的销售订单含税金额\",\"en_US\":\"计算2025年"
                + "度月度累计销售金额：销售金额取以人民币计算的销售订单含税金额\",\"zh_CN\":\"计算2025年度月度累计销售金额：销售金额取以人民币计算的销售订单含税金额\"}}},{\"question\":"
                + "\"计算2025年度月度累计销售销售订单数量\",\"lang\":{\"question\":{\"zh_TW\":\"计算2025年度月度累计销售销售订单数量\",\"en_US\":\"计算2025年度月度累计销售销售订单数量"
                + "\",\"zh_CN\":\"计算2025年度月度累计销售销售订单数量\"}}},{\"question\":\"2025年度以人民币计算的销售订单含税金额排名前十的部门？\",\"lang\":{\"question\":{\"zh_TW\":\""
                + "2025年度以人民币计算的销售订单含税金额排名前十的部门？\",\"en_US\":\"2025年度以人民币计算的销售订单含税金额排名前十的部门？\",\"zh_CN\":\"2025年度以人民币计算的销售订"
                + "单含税金额排名前十的部门？\"}}},{\"question\":\"2025年度以人民币计算的销售订单含税金额排名前十的客户？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年度以"
                + "人民币计算的销售订单含税金额排名前十的客户？\",\"en_US\":\"2025年度以人民币计算的销售订单含税金额排名前十的客户？\",\"zh_CN\":\"2025年度以人民币计算的销售订单含税金额"
                + "排名前十的客户？\"}}},{\"question\":\"2025年度以人民币计算的销售订单含税金额排名前十的产品？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年度以人民币计算的销售订单"
                + "含税金额排名前十的产品？\",\"en_US\":\"2025年度以人民币计算的销售订单含税金额排名前十的产品？\",\"zh_CN\":\"2025年度以人民币计算的销售订单含税金额排名前十的产品？"
                + "\"}}},{\"question\":\"2025年度以人民币计算的销售订单含税金额排名前20的员工？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年度以人民币计算的销售订单含税金额排名"
                + "前20的员工？\",\"en_US\":\"2025年度以人民币计算的销售订单含税金额排名前20的员工？\",\"zh_CN\":\"2025年度以人民币计算的销售订单含税金额排名前20的员工？\"}}},{\"question"
                + "\":\"2025年度已銷退數量排名前十的产品？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年度已銷退數量排名前十的产品？\",\"en_US\":\"2025年度已銷退數量排名前十的产品？"
                + "\",\"zh_CN\":\"2025年度已銷退數量排名前十的产品？\"}}},{\"question\":\"2025年订单执行月度明细？\",\"lang\":{\"question\":{\"zh_TW\":\"2025年订单执行月度明细？"
                + "\",\"en_US\":\"2025年订单执行月度明细？\",\"zh_CN\":\"2025年订单执行月度明细？\"}}}],\"description\":\"销售订单明细数据，包新台币和人民币计算的单价以及金额等\","
                + "\"fieldSchema\":[{\"enums\":[],\"dataType\":\"string\",\"name\":\"so_doc_no\",\"title\":\"銷售訂單單號\",\"needPullData\":true,\"nullStyle\":"
                + "\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"so_seq\",\"title\":\"銷售訂單項次\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":"
                + "[],\"dataType\":\"decimal\",\"name\":\"so_seq1\",\"title\":\"銷售訂單項序\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"decimal\",\"name\":\"so_seq2\",\"title\":\"銷售訂單分批項序\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\","
                + "\"name\":\"group_id\",\"title\":\"集團編號\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"comp_id\",\"title\":\"公司編號\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"dblink_id\","
                + "\"title\":\"連線編號\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"order_type_no\","
                + "\"title\":\"訂單性質\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"order_type_name\","
                + "\"title\":\"訂單性質名稱\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"org_id\","
                + "\"title\":\"營運據點\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"dept_id\","
                + "\"description\":\"部门键值\",\"title\":\"部門\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\","
                + "\"name\":\"empl_id\",\"title\":\"員工\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"empl_fname\",\"title\":\"員工全名\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"trans_cust_id\",\"title\":\"客戶編號\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"trans_cust_sname\",\"title\":\"客戶簡稱\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"item_n_id\",\"title\":\"料件編號(展bom前)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"item_id\",\"title\":\"料件編號\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"item_name\","
                + "\"title\":\"品名\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"item_categ_id\","
                + "\"title\":\"產品線\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"item_categ_name\","
                + "\"title\":\"產品線名稱\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"oth_categ1_code\","
                + "\"title\":\"產品線細項\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":\"oth_categ1_name\","
                + "\"title\":\"產品線細項名稱\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\",\"name\":"
                + "\"item_group_code\",\"title\":\"營收分類\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"string\","
                + "\"name\":\"item_group_name\",\"title\":\"營收分類名稱\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"date\",\"name\":\"so_date\",\"title\":\"銷售訂單日期\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"string\",\"name\":\"local_ccy_no\",\"title\":\"本位幣別\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"decimal\",\"name\":\"er_fc_exch_ntd\",\"title\":\"NTD匯率\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"er_fc_exch_cny\",\"title\":\"CNY匯率\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"string\",\"name\":\"trans_ccy_no\",\"title\":\"交易幣別\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"er\",\"title\":\"匯率\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"decimal\",\"name\":\"tax_rate\",\"title\":\"稅率\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"so_amt_ntd\",\"description\":\"以新台币计算的订单未税金额\",\"title\":\"銷售訂單未稅合計(NTD)\",\"needPullData\":true,"
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"so_amt_ntd_t\",\"description\":\"以新台币计算的订单含税金额\","
                + "\"title\":\"銷售訂單含稅合計(NTD)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"wait_amt_ntd\",\"description\":\"以新台币计算的待出货订单未税金额\",\"title\":\"待出貨訂單未稅合計(NTD)\",\"needPullData\":true,"
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"wait_amt_ntd_t\",\"description\":\"以新台币计算的待出货订单"
                + "含税金额\",\"title\":\"待出貨訂單含稅合計(NTD)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"untax_price_ntd\",\"description\":\"以新台币计算的未税单价\",\"title\":\"未稅單價(NTD)\",\"needPullData\":true,"
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_price_amt_ntd\",\"description\":\"以新台币计算的标准定价合计\","
                + "\"title\":\"標準定價合計(NTD)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"std_unit_price_ntd\",\"description\":\"以新台币计算的标准定价\",\"title\":\"標準定價(NTD)\",\"needPullData\":true,"
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"untax_price_cny\",\"description\":\"以人民币计算的未税单价\","
                + "\"title\":\"未稅單價(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"so_amt_cny\","
                + "\"description\":\"以人民币计算的订单未税金额\",\"title\":\"銷售訂單未稅合計(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"so_amt_cny_t\",\"description\":\"以人民币计算的订单含税金额\",\"title\":\"銷售訂單含稅合計(CNY)\","
                + "\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"wait_amt_cny\",\"description\":"
                + "\"以人民币计算的待出货订单未税金额\",\"title\":\"待出貨訂單未稅合計(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"wait_amt_cny_t\",\"description\":\"以人民币计算的待出货订单含税金额\",\"title\":\"待出貨訂單含稅合"
                + "計(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_price_amt_cny\","
                + "\"description\":\"以人民币计算的标准定价合计\",\"title\":\"標準定價合計(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_unit_price_cny\",\"description\":\"以人民币计算的标准定价\","
                + "\"title\":\"標準定價(CNY)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"untax_price_tc\",\"title\":\"未稅單價(原幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"so_amt_tc_t\",\"title\":\"銷售訂單未稅合計(原幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"so_amt_tc\",\"title\":\"銷售訂單含稅合計(原幣)\",\"needPullData\":true,"
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_unit_price_tc\",\"title\":\"標準定價(原幣)\","
                + "\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_price_amt_tc\",\"title\":"
                + "\"標準定價合計(原幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":"
                + "\"untax_price_fc\",\"title\":\"未稅單價(本幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"so_amt_fc\",\"title\":\"銷售訂單未稅合計(本幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"so_amt_fc_t\",\"title\":\"銷售訂單含稅合計(本幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"wait_untax_amt_fc\",\"title\":\"待出貨訂單未稅合計(本幣)\",\"needPullData"
                + "\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"wait_amt_fc\",\"title\":\"待出貨訂單含稅合計(本"
                + "幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"std_unit_price_fc\","
                + "\"title\":\"標準定價(本幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":"
                + "\"std_price_amt_fc\",\"title\":\"標準定價合計(本幣)\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"string\",\"name\":\"is_close\",\"title\":\"結案碼\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],\"dataType\":"
                + "\"string\",\"name\":\"sales_contract\",\"title\":\"合同號;\",\"needPullData\":true,\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"dataType\":\"decimal\",\"name\":\"so_biz_qty\",\"title\":\"銷售訂單數量\",\"businessType\":\"Quantity\",\"needPullData\":true,"
                + "\"nullStyle\":\"null\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"sale_qty\",\"title\":\"已出貨數量\",\"businessType\":"
                + "\"Quantity\",\"needPullData\":true,\"nullStyle\":\"null\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"return_qty\","
                + "\"description\":\"销售订单中发生退货的数量\",\"title\":\"已銷退數量\",\"businessType\":\"Quantity\",\"needPullData\":true,"
                + "\"nullStyle\":\"null\"},{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"return_exch_qty\",\"title\":\"銷退換貨數量\","
                + "\"businessType\":\"Quantity\",\"needPullData\":true,\"nullStyle\":\"null\"},{\"enums\":[],\"dataType\":\"decimal\","
                + "\"name\":\"unsigned_qty\",\"title\":\"已簽退量\",\"businessType\":\"Quantity\",\"needPullData\":true,\"nullStyle\":\"null\"},"
                + "{\"enums\":[],\"dataType\":\"decimal\",\"name\":\"wait_qty\",\"title\":\"待出貨數量\",\"businessType\":\"Quantity\",\"needPullData\":"
                + "true,\"nullStyle\":\"null\"}],\"version\":\"1.0\",\"modules\":[{\"name\":\"供应链管理\",\"subsystems\":[\"销售管理\",\"库存管理\"]},"
                + "{\"name\":\"销售管理\",\"subsystems\":[\"销售订单\",\"销售统计\",\"客户管理\"]},{\"name\":\"财务管理\",\"subsystems\":[\"货币管理\","
                + "\"价税计算\",\"应收管理\"]}],\"measures\":[{\"enums\":[],\"data_name\":\"so_biz_qty\",\"data_type\":\"decimal\",\"name\":\"銷售訂單數量\","
                + "\"businessType\":\"Quantity\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_biz_qty\",\"nullStyle\":\"null\"},"
                + "{\"enums\":[],\"data_name\":\"sale_qty\",\"data_type\":\"decimal\",\"name\":\"已出貨數量\",\"businessType\":\"Quantity\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__sale_qty\",\"nullStyle\":\"null\"},{\"enums\":[],\"data_name\":\"return_qty\","
                + "\"data_type\":\"decimal\",\"name\":\"已銷退數量\",\"description\":\"销售订单中发生退货的数量\",\"businessType\":\"Quantity\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__return_qty\",\"nullStyle\":\"null\"},{\"enums\":[],\"data_name\":"
                + "\"return_exch_qty\",\"data_type\":\"decimal\",\"name\":\"銷退換貨數量\",\"businessType\":\"Quantity\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__return_exch_qty\",\"nullStyle\":\"null\"},{\"enums\":[],\"data_name\":\"unsigned_qty\","
                + "\"data_type\":\"decimal\",\"name\":\"已簽退量\",\"businessType\":\"Quantity\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__unsigned_qty\","
                + "\"nullStyle\":\"null\"},{\"enums\":[],\"data_name\":\"wait_qty\",\"data_type\":\"decimal\",\"name\":\"待出貨數量\",\"businessType\":\"Quantity\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__wait_qty\",\"nullStyle\":\"null\"}],\"metricId\":\"DS20260202131545bK9z37nU\","
                + "\"entities\":[\"销售订单\",\"客户\",\"产品\",\"部门\",\"员工\",\"货币\",\"集团\",\"公司\",\"归属运营单元\"],\"modelCode\":\"dwd_sales_order\","
                + "\"datasetId\":\"DS20260202131545bK9z37nU\",\"metrics\":[\"客户总数\",\"销售订单总额(CNY)\",\"销售订单含税总额(CNY)\",\"订单执行率\",\"返修率\","
                + "\"待出货总额(CNY)\",\"平均折扣率\",\"订单税额(CNY)\"],\"lang\":{\"name\":{\"zh_TW\":\"赋能培训-销售订单\",\"en_US\":\"赋能培训-销售订单\","
                + "\"zh_CN\":\"赋能培训-销售订单\"},\"description\":{\"zh_TW\":\"销售订单明细数据，包新台币和人民币计算的单价以及金额等\",\"en_US\":\"销售订单明细数据，包新台币和"
                + "人民币计算的单价以及金额等\",\"zh_CN\":\"销售订单明细数据，包新台币和人民币计算的单价以及金额等\"}},\"applicationCode\":\"M60510c45aAT\","
                + "\"applicationName\":\"赋能培训\",\"dimensions\":[{\"enums\":[],\"data_name\":\"so_doc_no\",\"data_type\":\"string\",\"name\":\"銷售訂單單號\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_doc_no\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_seq\",\"data_type\":"
                + "\"decimal\",\"name\":\"銷售訂單項次\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_seq\",\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"data_name\":\"so_seq1\",\"data_type\":\"decimal\",\"name\":\"銷售訂單項序\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_seq1\","
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_seq2\",\"data_type\":\"decimal\",\"name\":\"銷售訂單分批項序\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__so_seq2\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"group_id\",\"data_type\":\"string\","
                + "\"name\":\"集團編號\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__group_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":"
                + "\"comp_id\",\"data_type\":\"string\",\"name\":\"公司編號\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__comp_id\","
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"dblink_id\",\"data_type\":\"string\",\"name\":\"連線編號\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__dblink_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"order_type_no\",\"data_type\":"
                + "\"string\",\"name\":\"訂單性質\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__order_type_no\",\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"data_name\":\"order_type_name\",\"data_type\":\"string\",\"name\":\"訂單性質名稱\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__order_type_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"org_id\",\"data_type\":"
                + "\"string\",\"name\":\"營運據點\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__org_id\",\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"data_name\":\"dept_id\",\"data_type\":\"string\",\"name\":\"部門\",\"description\":\"部门键值\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__dept_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"empl_id\",\"data_type\":\"string\","
                + "\"name\":\"員工\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__empl_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name"
                + "\":\"empl_fname\",\"data_type\":\"string\",\"name\":\"員工全名\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__empl_fname\","
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"trans_cust_id\",\"data_type\":\"string\",\"name\":\"客戶編號\",\"needPullData\""
                + ":true,\"map_field\":\"dwd_sales_order__trans_cust_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"trans_cust_sname\","
                + "\"data_type\":\"string\",\"name\":\"客戶簡稱\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__trans_cust_sname\","
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"item_n_id\",\"data_type\":\"string\",\"name\":\"料件編號(展bom前)\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__item_n_id\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"item_id\","
                + "\"data_type\":\"string\",\"name\":\"料件編號\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__item_id\",\"nullStyle\":\"-\""
                + "},{\"enums\":[],\"data_name\":\"item_name\",\"data_type\":\"string\",\"name\":\"品名\",\"needPullData\":true,\"map_field\":"
                + "\"dwd_sales_order__item_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"item_categ_id\",\"data_type\":\"string\","
                + "\"name\":\"產品線\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__item_categ_id\",\"nullStyle\":\"-\"},{\"enums\":[],"
                + "\"data_name\":\"item_categ_name\",\"data_type\":\"string\",\"name\":\"產品線名稱\",\"needPullData\":true,\"map_field\":\"dwd_"
                + "sales_order__item_categ_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"oth_categ1_code\",\"data_type\":\"string\","
                + "\"name\":\"產品線細項\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__oth_categ1_code\",\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"data_name\":\"oth_categ1_name\",\"data_type\":\"string\",\"name\":\"產品線細項名稱\",\"needPullData\":"
                + "true,\"map_field\":\"dwd_sales_order__oth_categ1_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"item_group_code\","
                + "\"data_type\":\"string\",\"name\":\"營收分類\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__item_group_code\","
                + "\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"item_group_name\",\"data_type\":\"string\",\"name\":\"營收分類名稱\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__item_group_name\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":"
                + "\"so_date\",\"data_type\":\"date\",\"name\":\"銷售訂單日期\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__so"
                + "_date\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"local_ccy_no\",\"data_type\":\"string\",\"name\":\"本位幣別\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__local_ccy_no\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\""
                + ":\"er_fc_exch_ntd\",\"data_type\":\"decimal\",\"name\":\"NTD匯率\",\"needPullData\":true,\"map_field\":\"dwd_sales_"
                + "order__er_fc_exch_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"er_fc_exch_cny\",\"data_type\":\"decimal\","
                + "\"name\":\"CNY匯率\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__er_fc_exch_cny\",\"nullStyle\":\"-\"},"
                + "{\"enums\":[],\"data_name\":\"trans_ccy_no\",\"data_type\":\"string\",\"name\":\"交易幣別\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__trans_ccy_no\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"er\",\"data_type\":"
                + "\"decimal\",\"name\":\"匯率\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__er\",\"nullStyle\":\"-\"},{\"enums\""
                + ":[],\"data_name\":\"tax_rate\",\"data_type\":\"decimal\",\"name\":\"稅率\",\"needPullData\":true,\"map_field\":"
                + "\"dwd_sales_order__tax_rate\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_ntd\",\"data_type\":"
                + "\"decimal\",\"name\":\"銷售訂單未稅合計(NTD)\",\"description\":\"以新台币计算的订单未税金额\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__so_amt_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_ntd_t\","
                + "\"data_type\":\"decimal\",\"name\":\"銷售訂單含稅合計(NTD)\",\"description\":\"以新台币计算的订单含税金额\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__so_amt_ntd_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_amt_ntd\",\"data_type\":"
                + "\"decimal\",\"name\":\"待出貨訂單未稅合計(NTD)\",\"description\":\"以新台币计算的待出货订单未税金额\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__wait_amt_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_amt_ntd_t\",\"data_type\":"
                + "\"decimal\",\"name\":\"待出貨訂單含稅合計(NTD)\",\"description\":\"以新台币计算的待出货订单含税金额\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__wait_amt_ntd_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"untax_price_ntd\","
                + "\"data_type\":\"decimal\",\"name\":\"未稅單價(NTD)\",\"description\":\"以新台币计算的未税单价\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__untax_price_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_price_amt_ntd\","
                + "\"data_type\":\"decimal\",\"name\":\"標準定價合計(NTD)\",\"description\":\"以新台币计算的标准定价合计\",\"needPullData\":true"
                + ",\"map_field\":\"dwd_sales_order__std_price_amt_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_unit_price_ntd\","
                + "\"data_type\":\"decimal\",\"name\":\"標準定價(NTD)\",\"description\":\"以新台币计算的标准定价\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__std_unit_price_ntd\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"untax_price_cny\","
                + "\"data_type\":\"decimal\",\"name\":\"未稅單價(CNY)\",\"description\":\"以人民币计算的未税单价\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__untax_price_cny\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_cny\","
                + "\"data_type\":\"decimal\",\"name\":\"銷售訂單未稅合計(CNY)\",\"description\":\"以人民币计算的订单未税金额\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__so_amt_cny\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_cny_t\",\"data_type"
                + "\":\"decimal\",\"name\":\"銷售訂單含稅合計(CNY)\",\"description\":\"以人民币计算的订单含税金额\",\"needPullData\":true,\"map_field\":"
                + "\"dwd_sales_order__so_amt_cny_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_amt_cny\",\"data_type\":\"decimal\""
                + ",\"name\":\"待出貨訂單未稅合計(CNY)\",\"description\":\"以人民币计算的待出货订单未税金额\",\"needPullData\":true,\"map_field\":"
                + "\"dwd_sales_order__wait_amt_cny\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_amt_cny_t\",\"data_type\":\"decimal\","
                + "\"name\":\"待出貨訂單含稅合計(CNY)\",\"description\":\"以人民币计算的待出货订单含税金额\",\"needPullData\":true,\"map_field\":\""
                + "dwd_sales_order__wait_amt_cny_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_price_amt_cny\",\"data_type\":"
                + "\"decimal\",\"name\":\"標準定價合計(CNY)\",\"description\":\"以人民币计算的标准定价合计\",\"needPullData\":true,\"map_field\":"
                + "\"dwd_sales_order__std_price_amt_cny\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_unit_price_cny\",\"data_type\":"
                + "\"decimal\",\"name\":\"標準定價(CNY)\",\"description\":\"以人民币计算的标准定价\",\"needPullData\":true,\"map_field\":\"dwd_"
                + "sales_order__std_unit_price_cny\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"untax_price_tc\",\"data_type\":\""
                + "decimal\",\"name\":\"未稅單價(原幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__untax_price_tc\",\"nullStyle\""
                + ":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_tc_t\",\"data_type\":\"decimal\",\"name\":\"銷售訂單未稅合計(原幣)\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_amt_tc_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":"
                + "\"so_amt_tc\",\"data_type\":\"decimal\",\"name\":\"銷售訂單含稅合計(原幣)\",\"needPullData\":true,\"map_field\":\"dwd_"
                + "sales_order__so_amt_tc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_unit_price_tc\",\"data_type\":\"decimal\","
                + "\"name\":\"標準定價(原幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__std_unit_price_tc\",\"nullStyle\":\"-\""
                + "},{\"enums\":[],\"data_name\":\"std_price_amt_tc\",\"data_type\":\"decimal\",\"name\":\"標準定價合計(原幣)\",\"needPullData"
                + "\":true,\"map_field\":\"dwd_sales_order__std_price_amt_tc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"untax_price_fc"
                + "\",\"data_type\":\"decimal\",\"name\":\"未稅單價(本幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__untax_"
                + "price_fc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"so_amt_fc\",\"data_type\":\"decimal\",\"name\":\"銷售訂單"
                + "未稅合計(本幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__so_amt_fc\",\"nullStyle\":\"-\"},{\"enums\":[]"
                + ",\"data_name\":\"so_amt_fc_t\",\"data_type\":\"decimal\",\"name\":\"銷售訂單含稅合計(本幣)\",\"needPullData\":true,"
                + "\"map_field\":\"dwd_sales_order__so_amt_fc_t\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_untax_amt_fc\","
                + "\"data_type\":\"decimal\",\"name\":\"待出貨訂單未稅合計(本幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__"
                + "wait_untax_amt_fc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"wait_amt_fc\",\"data_type\":\"decimal\",\"name\":"
                + "\"待出貨訂單含稅合計(本幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__wait_amt_fc\",\"nullStyle\":\"-\""
                + "},{\"enums\":[],\"data_name\":\"std_unit_price_fc\",\"data_type\":\"decimal\",\"name\":\"標準定價(本幣)\",\"needPullData"
                + "\":true,\"map_field\":\"dwd_sales_order__std_unit_price_fc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"std_price"
                + "_amt_fc\",\"data_type\":\"decimal\",\"name\":\"標準定價合計(本幣)\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__"
                + "std_price_amt_fc\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":\"is_close\",\"data_type\":\"string\",\"name\":\"結案碼\","
                + "\"needPullData\":true,\"map_field\":\"dwd_sales_order__is_close\",\"nullStyle\":\"-\"},{\"enums\":[],\"data_name\":"
                + "\"sales_contract\",\"data_type\":\"string\",\"name\":\"合同號;\",\"needPullData\":true,\"map_field\":\"dwd_sales_order__"
                + "sales_contract\",\"nullStyle\":\"-\"}]}]";
        // Parsed without OrderedField because only lookups by key are made on schema objects.
        JSONArray metricInfo = JSONArray.parseArray(ss);
        // Builds a context shaped like the one the pipeline supplies, so doProcess follows its
        // normal path.
        JSONObject context = mockContext(metricInfo, generalSql);
        // The returned Output is discarded. initConversionContext fetches MessageUtils through
        // SpringContextUtil, so this call only runs where that bean lookup succeeds.
        doProcess(context);
    }

    /**
     * Fills the minimum keys that doProcess reads: question (for version and locale),
     * scelect_dataSet (to enter the suffix branch), final_dataSet (the fallback when final_metric
     * is absent) and the plan under both suffixed keys.
     */
    private JSONObject mockContext(JSONArray metricInfo, JSONObject generalSql) {
        JSONObject context = new JSONObject();
        Question question = new Question();
        question.setProductVersion("V2");
        question.setMessage("查看每个业务员的总销售额");
        question.setLocale("zh_CN");
        // Only the presence of this key is ever checked with containsKey; the stored value is not
        // read.
        context.put("scelect_dataSet", true);
        context.put("question", question);

        // No final_metric is set, so initConversionContext falls back to this array for the metric
        // names in the error reply.
        context.put("final_dataSet", metricInfo);

        // The same plan is stored under both suffixed keys, so whichever suffix
        // initConversionContext appends for the question's version finds it.
        context.put("nl2sql_general_V1", generalSql);
        context.put("nl2sql_general_V2", generalSql);
        return context;
    }

    /**
     * Call order matters: buildParam4Attribution must run first because initConversionContext
     * dereferences the question without a null check, and the plan copy must come after validation
     * so rejected plans are never converted.
     */
    @Override
    public Output doProcess(JSONObject context) {

        // 1. 初始化配置和上下文
        buildParam4Attribution(context);
        // Built before the try block so that every catch branch can still return its pre-formatted
        // reply; an exception thrown here propagates to the caller instead of becoming an error
        // Output.
        ConversionContext conversionContext = initConversionContext(context);

        try {
            // 2. 校验 GPT 输出
            if (!validateGPTOutput(conversionContext)) {
                // The reply was already formatted during initialization, so no further message
                // lookup happens on this path.
                return buildErrorOutput(conversionContext);
            }

            // 3. 备份原始 SQL
            JSONObject generalSql = copyAndLogOriginalSql(conversionContext);

            // 4. 获取转换数据
            ConversionData conversionData = getConversionData(context, generalSql);

            // 5. 执行转换逻辑
            if (canExecuteConversion(conversionData)) {
                // When either the step array or the metric info is empty, conversion is skipped
                // and the success output is built with the empty solutionSteps array that
                // ConversionContext starts with.
                executeConversionLogic(context, generalSql, conversionData, conversionContext);
                // Catches both a null or empty result from analysisJson and the early return in
                // executeConversionLogic, which leaves solutionSteps as the initial empty array.
                if (!validateConversionResult(conversionContext)) {
                    return buildErrorOutput(conversionContext);
                }
            }

        } catch (BussinessException e) {
            // Only the two recognized messages produce the error output; any other
            // BussinessException leaves the catch and falls through to buildSuccessOutput with
            // whatever solutionSteps held when the exception was thrown.
            if (isBusinessExceptionHandled(e)) {
                return buildErrorOutput(conversionContext);
            }
        } catch (Exception e) {
            // Every non-business exception, including runtime ones from the processors or from
            // Collectors.toMap in filterMetricInfo, is logged with its stack trace and turned into
            // the error output.
            handleGeneralException(e);
            return buildErrorOutput(conversionContext);
        }

        // 6. 构建成功输出
        return buildSuccessOutput(conversionContext, context);
    }

    // ==================== Helper Classes ====================

    /**
     * 转换上下文，包含转换所需的所有状态信息
     */
    private static class ConversionContext {

        /**
         * Context key under which the plan is read: "nl2sql_general", or that value with "_V1" or
         * "_V2" appended depending on the product version.
         */
        String NL2SQL_GENERAL;
        /**
         * Message key for the error reply. It starts as the general key and switches to the
         * dataset variant only when a version suffix is applied.
         */
        String replyKey;
        String productVersion;
        MessageUtils messageUtils;
        String locale;
        /**
         * Error text formatted once up front, so every failure path returns the same reply without
         * another lookup.
         */
        String reply;
        /**
         * The plan object stored in the context, not a copy. validateGPTOutput may write into it,
         * and buildSuccessOutput returns it as orgOutPutSql, while conversion works on the copy
         * made by copyAndLogOriginalSql.
         */
        JSONObject GPTGeneralSql;
        /**
         * Used only to collect metric names for the error reply.
         */
        JSONArray finalMetric;

        // Output 相关
        JSONArray solutionSteps = new JSONArray();
    }

    /**
     * 转换数据，包含核心处理逻辑所需的数据
     */
    private static class ConversionData {

        /**
         * Step array read from the deep copy; supplementGPTGroupElement edits its first element in
         * place.
         */
        JSONArray GPTInputSteps;
        /**
         * Replaced by the filtered schema list in executeConversionLogic before any processor sees
         * it.
         */
        JSONArray metricInfo;
        /**
         * Starts empty and is handed to the compute and select processors for every step, so
         * entries added for one step remain visible to later steps.
         */
        Map<String, String> otherInfoMap;
    }

    // ==================== 上下文初始化方法 ====================

    private ConversionContext initConversionContext(JSONObject context) {
        ConversionContext conversionContext = new ConversionContext();
        // Default key, kept when scelect_dataSet is absent or when the version matches neither
        // edition code.
        conversionContext.replyKey = "message.scrumbi.gpt.analysis.question.error";
        // Reads the Question deserialized from the context; buildParam4Attribution guarantees one
        // exists when doProcess is the caller.
        conversionContext.productVersion = context.getObject("question", Question.class).getProductVersion();
        // Fetched through SpringContextUtil rather than injected, since this executor is created
        // with a plain constructor.
        conversionContext.messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        conversionContext.locale = context.getObject("question", Question.class).getLocale();

        conversionContext.NL2SQL_GENERAL = "nl2sql_general";
        // Only the presence of the key matters here; its stored value is never checked.
        if (context.containsKey("scelect_dataSet")) {
            if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(conversionContext.productVersion)) {
                conversionContext.NL2SQL_GENERAL += "_V1";
                conversionContext.replyKey = "message.scrumbi.gpt.analysis.dataset.question.error";
            } else if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(conversionContext.productVersion)) {
                conversionContext.NL2SQL_GENERAL += "_V2";
                conversionContext.replyKey = "message.scrumbi.gpt.analysis.dataset.question.error";
            }
        }

        // A null result here surfaces later as an exception in validateGPTOutput, which is not
        // inside the try block of doProcess.
        conversionContext.GPTGeneralSql = context.getJSONObject(conversionContext.NL2SQL_GENERAL);
        // Falls back to final_dataSet when final_metric is missing or empty, so the dataset flow
        // still produces metric names.
        conversionContext.finalMetric =
            CollectionUtils.isEmpty(context.getJSONArray("final_metric")) ? context.getJSONArray("final_dataSet")
                : context.getJSONArray("final_metric");

        // An entry without metricName contributes a null element rather than being skipped.
        List<String> metricNames = conversionContext.finalMetric.stream()
            .map(metric -> ((JSONObject) metric).getString("metricName")).collect(Collectors.toList());

        // The names are passed as the List's toString form, so ["A", "B"] is formatted into the
        // message as "[A, B]".
        conversionContext.reply = conversionContext.messageUtils.getMessageByLangNameWithFormat(
            conversionContext.replyKey, conversionContext.locale, metricNames.toString());

        return conversionContext;
    }

    // ==================== 验证和预处理方法 ====================

    private boolean validateGPTOutput(ConversionContext conversionContext) {
        // A plan that reports its own problem through "R" is rejected; the flag is written into
        // the context's own object, so later readers of that key see it.
        if (conversionContext.GPTGeneralSql.containsKey("R")) {
            conversionContext.GPTGeneralSql.getJSONObject("R").put("metric_schema_info_miss", 1);
            log.error("analysis GPT JSON is error {}", conversionContext.GPTGeneralSql.getString("R"));
            return false;
        }

        // getString serializes the entire step array, so the checks below scan every step and
        // every key at once. For example, a "Count(*)" anywhere in C rejects the whole plan.
        String jsonString = conversionContext.GPTGeneralSql.getString("step");
        // Both tests are case-sensitive substring checks, so lowercase "case when" is not caught
        // here.
        if (jsonString.contains("*") || jsonString.contains("CASE WHEN")) {
            log.error("GPT JSON has * or caseWhen== {}", conversionContext.GPTGeneralSql);
            return false;
        }
        return true;
    }

    private JSONObject copyAndLogOriginalSql(ConversionContext conversionContext) {
        // The serialize-and-reparse pass gives a deep copy, so in-place edits during conversion
        // never reach GPTGeneralSql, which is returned unchanged as orgOutPutSql. OrderedField
        // keeps the key order of the original.
        JSONObject generalSql = JSON.parseObject(conversionContext.GPTGeneralSql.toJSONString(), JSONObject.class,
            Feature.OrderedField);
        log.info("gpt output generalSql {}", generalSql);
        return generalSql;
    }

    // ==================== 数据获取和条件判断方法 ====================

    private ConversionData getConversionData(JSONObject context, JSONObject generalSql) {
        ConversionData conversionData = new ConversionData();
        // May be null when the copy has no "step"; canExecuteConversion then skips conversion.
        conversionData.GPTInputSteps = generalSql.getJSONArray("step");
        conversionData.metricInfo = ConvertorJsonCommonMethod.getMetricInfo(context);
        // A fresh map for each call, so no entries leak between requests.
        conversionData.otherInfoMap = new HashMap<>();
        return conversionData;
    }

    private boolean canExecuteConversion(ConversionData conversionData) {
        // Both lists must be non-empty; CollectionUtils treats null as empty, so a missing "step"
        // also lands here.
        return CollectionUtils.isNotEmpty(conversionData.GPTInputSteps) && CollectionUtils.isNotEmpty(
            conversionData.metricInfo);
    }

    // ==================== 核心转换逻辑方法 ====================

    private void executeConversionLogic(JSONObject context, JSONObject generalSql, ConversionData conversionData,
        ConversionContext conversionContext) throws BussinessException {
        // 1. 过滤 metric 信息
        conversionData.metricInfo =
            filterMetricInfo(context, conversionData.metricInfo, conversionData.GPTInputSteps);
        // Empty after filtering means a referenced metric id had no schema; returning leaves
        // solutionSteps empty, which validateConversionResult then reports as an error.
        if (CollectionUtils.isEmpty(conversionData.metricInfo)) {
            log.error("Filtered metric info is empty");
            return;
        }

        // 2. 构建同义词映射
        ConvertorJsonCommonMethod.buildSynonymsMap(context);

        // 3. 补充单步骤的 GROUP BY 元素
        if (conversionData.GPTInputSteps.size() == 1) {
            // Runs only for single-step plans, because in multi-step plans later steps build on
            // earlier aliases and their grouping is left as given.
            supplementGPTGroupElement(conversionData.GPTInputSteps);
            // Logs generalSql because the edited step belongs to its step array.
            log.info("after java supplement generalSql {}", generalSql);
        }

        // 4. 执行核心转换
        conversionContext.solutionSteps = analysisJson(context, conversionData.GPTInputSteps, conversionData.metricInfo,
            conversionData.otherInfoMap, generalSql);
    }

    private boolean validateConversionResult(ConversionContext conversionContext) {
        // Null and empty are handled alike, covering both the null returns of analysisJson and an
        // unfilled array.
        if (CollectionUtils.isEmpty(conversionContext.solutionSteps)) {
            log.error("convert GPT JSON error ");
            return false;
        }
        return true;
    }

    // ==================== 异常处理方法 ====================

    private boolean isBusinessExceptionHandled(BussinessException e) {
        String errorMsg = e.getMessage();
        // Exact, case-sensitive comparison with the exception message; other messages are not
        // treated as handled here.
        if ("checkFieldIsFalse".equals(errorMsg) || "convertError".equals(errorMsg)) {
            log.error("Business exception occurred: {}", errorMsg);
            return true;
        }
        return false;
    }

    private void handleGeneralException(Exception e) {
        // Only logs; doProcess decides what to return.
        log.error("general type convertor error: ", e);
    }

    // ==================== Output 构建方法 ====================

    private Output buildErrorOutput(ConversionContext conversionContext) {
        // Every error path produces this same shape: a finished Output with success set to false
        // and the localized reply under "reply".
        return Output.finish("success", false).keep("reply", conversionContext.reply);
    }

    private Output buildSuccessOutput(ConversionContext conversionContext, JSONObject context) {
        // solutionSteps may be empty here when conversion was skipped or an unrecognized
        // BussinessException fell through.
        log.info("solutionSteps输出:{}", conversionContext.solutionSteps);

        // Besides the steps, it passes on the uncopied plan and the dataTag array that
        // analysisJson may have rebuilt in the context.
        return Output.through("solutionStep", conversionContext.solutionSteps)
            .keep("orgOutPutSql", conversionContext.GPTGeneralSql).keep("dataTag", context.getJSONArray("dataTag"));
    }

    /**
     * Lets attribution requests reuse this converter: when no Question is present, one is built
     * from fluctuateRequest, otherwise from dataAttributionRequest, always with the flagship
     * version code.
     */
    private void buildParam4Attribution(JSONObject context) {
        Question question = context.getObject("question", Question.class);
        // An existing Question is left untouched, including its version and locale.
        if (Objects.isNull(question)) {
            question = new Question();
            // fluctuateRequest takes precedence when both request types are present.
            FluctuateRequest fluctuateRequest = context.getObject("fluctuateRequest", FluctuateRequest.class);
            if (Objects.nonNull(fluctuateRequest)) {
                // The flagship code makes initConversionContext read the plan from the "_V2" key.
                question.setProductVersion(ProductVersionEnum.FLAGSHIP_VERSION.getCode());
                question.setLocale(fluctuateRequest.getLocale());
                question.setMessage(fluctuateRequest.getQuestion());
                context.put("question", question);
                // Setting this flag is what makes initConversionContext apply the version suffix
                // and the dataset error key.
                context.put("scelect_dataSet", true);

            } else {
                // This branch assumes dataAttributionRequest is present whenever neither a
                // question nor a fluctuateRequest is.
                DataAttributionRequest dataAttributionRequest =
                    context.getObject("dataAttributionRequest", DataAttributionRequest.class);
                question.setProductVersion(ProductVersionEnum.FLAGSHIP_VERSION.getCode());
                question.setLocale(dataAttributionRequest.getLocale());
                question.setMessage(dataAttributionRequest.getQuestion());
                context.put("question", question);
                context.put("scelect_dataSet", true);
            }

        }
    }

    /**
     * 补充 GPT 输出中 GROUP BY 字段 当 step 仅有一个元素、且 C 元素包含聚合方法，S 元素有聚合字段时，需要补充 GROUP BY
     */
    private void supplementGPTGroupElement(JSONArray stepSimpleArray) {

        // Only the first step is examined; the caller invokes this only when the array has exactly
        // one step.
        JSONObject stepItemJson = stepSimpleArray.getJSONObject(0);

        // S and its field array are read before the C check, so the step is expected to carry S.
        JSONArray selectArray = stepItemJson.getJSONObject("S").getJSONArray("field");

        // 如果 C 元素没有，则不处理
        if (!stepItemJson.containsKey("C") || stepItemJson.getJSONObject("C") == null) {
            return;
        }
        JSONObject computeJson = stepItemJson.getJSONObject("C");
        // Maps each computed alias, without its type suffix, to the function name found in its
        // expression.
        Map<String, String> computeMap = new HashMap();

        // Iterates over a copy of the key set, and the loop variable is reassigned to the stripped
        // alias.
        List<String> list = new ArrayList(computeJson.keySet());
        boolean hasAggregate = false;
        // 统计 C 元素中有聚合操作的别名
        for (String key : list) {
            JSONArray subArray = computeJson.getJSONArray(key);

            // A key such as "Amount|amount" becomes "Amount"; keys without "|" and keys with more
            // than one "|" are used whole.
            String[] keyAndType = key.split("\\|");

            if (keyAndType.length == 2) {
                key = keyAndType[0];
            }

            // Each alias can carry several entries; a later entry under the same alias overwrites
            // the function recorded for an earlier one.
            for (Object child : subArray) {

                String childStr = child.toString();
                // child 的格式为 表达式#别名#标题
                String[] computeArray = childStr.split("#");
                // Only entries that split into exactly three "#" parts are considered; other
                // shapes are ignored.
                if (computeArray.length == 3) {
                    // 取括号前的函数名
                    String aggregate = computeArray[0];
                    // An expression without "(" (for example a bare column name) ends the whole
                    // supplement, not just this entry, so G is left as given.
                    if (!aggregate.contains("(")) {
                        return;
                    }

                    // Takes the text before the first "(" and trims it: "Sum(so_amt_cny_t)" gives
                    // "Sum" and "DateFormat(so_date, M)" gives "DateFormat".
                    String aggFunction = aggregate.substring(0, aggregate.indexOf("(")).trim();
                    computeMap.put(key, aggFunction);
                }

            }

        }

        // Nothing computed with a function call means there is nothing to decide, so G is left
        // untouched.
        if (computeMap.isEmpty()) {
            return;
        }

        // Collects the select entries that must appear in G: plain fields plus DateFormat aliases.
        List<String> fieldList = new ArrayList<>();

        // 统计有别名的计算字段
        for (Object select : selectArray) {

            String selectStr = select.toString();
            // Only the part before the first "#" is compared, so "Month#x" is matched as "Month".
            String[] selectAlias = selectStr.split("#");
            selectStr = selectAlias[0];
            // Computed aliases are not added as plain fields: those whose function is in the
            // group-by list set hasAggregate, DateFormat aliases are kept as fields, and any other
            // computed alias is dropped.
            if (computeMap.containsKey(selectStr)) {

                String aggFunction = computeMap.get(selectStr);
                if (SolutionStepConstants.getGroupByList().contains(aggFunction)) {
                    hasAggregate = true;
                }
                if ("DateFormat".equals(aggFunction)) {
                    fieldList.add(selectStr);
                }

                continue;
            }
            // A select entry that is not a computed alias is a plain field and must be grouped.
            fieldList.add(selectStr);

        }

        // G is only written when at least one listed function is selected and at least one field
        // is left to group by; selecting only aggregates leaves G alone.
        if (!hasAggregate || CollectionUtils.isEmpty(fieldList)) {
            return;
        }

        JSONArray groupArray = stepItemJson.getJSONArray("G");
        // With no existing G, the collected fields become G in select order. For example, S
        // ["Month", "Amount"] with C {Amount: Sum, Month: DateFormat} gives ["Month"], provided
        // Sum is in the group-by list.
        if (CollectionUtils.isEmpty(groupArray)) {
            stepItemJson.put("G", fieldList);
        } else {
            // Existing G entries keep their order and only missing fields are appended: G
            // ["Region"] with fields ["Month", "Region"] becomes ["Region", "Month"].
            List<String> groupFieldList = new ArrayList();
            for (Object group : groupArray) {
                String groupName = group.toString();
                groupFieldList.add(groupName);
            }

            List<String> tempFieldList = new ArrayList<>(fieldList);
            tempFieldList.removeAll(groupFieldList);
            groupFieldList.addAll(tempFieldList);
            stepItemJson.put("G", groupFieldList);
        }
    }

    /**
     * 根据 nl2sql_general 中 step 的 F 元素，过滤出所有 F 元素的 metric ID 对应的 schema
     *
     * @param allMetricList 所有 metric 的 schema 列表
     * @param stepList nl2sql_general 的 step 列表
     * @return 过滤后的 metric schema 列表
     */
    private JSONArray filterMetricInfo(JSONObject context, JSONArray allMetricList, JSONArray stepList) {
        // 1. 提取所有 F 元素及 J 元素中 F 的 metric 字段
        Set<String> metricValues = new HashSet<>();
        // Gathers metric ids from each step's F and from the F of each J entry into a set, so
        // repeated ids collapse; an F that names a step instead of a metric contributes nothing.
        for (int i = 0; i < stepList.size(); i++) {
            JSONObject step = stepList.getJSONObject(i);
            if (step.containsKey("F")) {
                JSONObject fObject = step.getJSONObject("F");
                if (fObject.containsKey("metric")) {
                    metricValues.add(fObject.getString("metric"));
                }
            }
            if (step.containsKey("J")) {
                JSONArray jArray = step.getJSONArray("J");
                for (Object o : jArray) {
                    // Each J entry is cast to JSONObject and is expected to carry an F object.
                    JSONObject fObject = ((JSONObject) o).getJSONObject("F");
                    if (fObject.containsKey("metric")) {
                        metricValues.add(fObject.getString("metric"));
                    }
                }
            }

        }
        // 如果没有任何 metric，则返回原先的 allMetricList
        if (CollectionUtils.isEmpty(metricValues)) {
            // When no step names a metric the full list is returned and the context is left
            // unchanged, so no final_metric or metric_size is written.
            return allMetricList;
        }

        // 2. 建立 metricId -> metric schema 的映射
        Map<String, JSONObject> metricMap = allMetricList.stream().map(obj -> (JSONObject) obj)
            .collect(Collectors.toMap(obj -> obj.getString("metricId"), obj -> obj));

        // 3. 根据 metric 值获取对应的完整 JSONObject（跳过 "dual"）
        JSONArray finalMetricArray = new JSONArray();
        // metricMap, built just above with Collectors.toMap, throws IllegalStateException if two
        // schemas share a metricId. Ids are visited in HashSet order, so the output order does not
        // follow step order.
        for (String metricValue : metricValues) {
            // "dual" in any letter case refers to no schema and is skipped rather than treated as
            // missing.
            if (metricValue.equalsIgnoreCase("dual")) {
                continue;
            }
            JSONObject metric = metricMap.get(metricValue);
            // 4. 校验：未在 schema 中找到对应 metricId，视为数据不一致
            if (metric != null) {
                finalMetricArray.add(metric);
            } else {
                // One unknown id empties the whole result and leaves the context unchanged, which
                // stops conversion in executeConversionLogic.
                log.warn("metricId not found: {},allMetric:{}", metricValue, allMetricList);
                return new JSONArray();
            }
        }
        // final_metric is written on both branches; in the dataset flow final_dataSet is also
        // replaced with the filtered list.
        context.put("final_metric", finalMetricArray);
        if (context.containsKey("scelect_dataSet")) {
            context.put("final_dataSet", finalMetricArray);
        } else {
            context.put("final_metric", finalMetricArray);
        }
        // Count of the kept schemas, for example 1 for the sample plan, where one metric id is
        // referenced.
        context.put("metric_size", finalMetricArray.size());
        return finalMetricArray;
    }

    // ==================== 核心转换逻辑 ====================

    private JSONArray analysisJson(JSONObject context, JSONArray GPTInputSteps, JSONArray metricInfo,
        Map<String, String> otherInfoMap, JSONObject generalSql) throws BussinessException {
        // Set once on the final index and never reset, so only the last step is processed as the
        // last one.
        boolean isLast = false;
        // Created once and kept for the whole loop, like rowNumberList below, so entries recorded
        // while processing one step are available to the steps after it.
        Map<String, JSONObject> computeMap = new HashMap<>();
        List<String> rowNumberList = new ArrayList<>();
        JSONArray solutionSteps = new JSONArray();
        // Handed to most processors and kept across the whole loop, so whatever one step records
        // there is visible to every later step.
        List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map = new ArrayList<>();

        // Steps are processed in array order, which matters because later steps may read from
        // earlier steps by their alias.
        for (int i = 0; i < GPTInputSteps.size(); i++) {
            // 统计字段
            Map<String, List<StepFieldInfo>> selectedAliasAndFieldName = new HashMap<>();
            if (i == GPTInputSteps.size() - 1) {
                isLast = true;
            }
            // Each step is expected to be a JSONObject; the cast fails otherwise, and doProcess
            // then returns the error output.
            JSONObject GPTInput = (JSONObject) GPTInputSteps.get(i);
            JSONObject jsonOutPut = new JSONObject();
            // Attached only while the processors run so they can read the schemas; it is removed
            // again before the step is stored.
            jsonOutPut.put("metricInfo", metricInfo);
            // All processors write into the same jsonOutPut in this fixed order, so a processor
            // sees whatever the ones before it wrote for this step.
            new AliasProcesser().processAlias(GPTInput, jsonOutPut);
            // Receives the step index and isLast so that the first and last steps can be handled
            // differently.
            new FromProcesser().processTableInfo(GPTInput, jsonOutPut, i, isLast, context);
            // solutionSteps here holds only the outputs of earlier steps, since the current one is
            // added at the end of the iteration.
            new ComputeProcesser().getComputeJson(GPTInput, jsonOutPut, otherInfoMap, solutionSteps, computeMap,
                rowNumberList, stepAlias_selectedAliasAndFieldName_map);
            new WhereProcesser().getWhereFilter(GPTInput, jsonOutPut, context, solutionSteps,
                stepAlias_selectedAliasAndFieldName_map);

            new HavingProcesser().getHavingJson(GPTInput, jsonOutPut, context, solutionSteps,
                stepAlias_selectedAliasAndFieldName_map);
            // The J array is passed directly and is null when the step has no J.
            new JoinProcesser().processJoin(GPTInput, jsonOutPut, GPTInput.getJSONArray("J"), solutionSteps, context,
                stepAlias_selectedAliasAndFieldName_map);
            // selectedAliasAndFieldName is recreated for each step, unlike the list of step maps,
            // which spans the whole loop.
            new SelectProcesser().getSelectJson(GPTInput, jsonOutPut, context, otherInfoMap, solutionSteps, isLast,
                computeMap, selectedAliasAndFieldName, rowNumberList, stepAlias_selectedAliasAndFieldName_map);
            new GroupByProcesser().getGroupJson(GPTInput, jsonOutPut, solutionSteps,
                stepAlias_selectedAliasAndFieldName_map);
            new OrderByProcesser().processOrderBy(GPTInput, jsonOutPut, solutionSteps,
                stepAlias_selectedAliasAndFieldName_map);
            new LimitProcesser().processLimit(GPTInput, jsonOutPut);
            // Runs last so that the default sort can take into account everything the earlier
            // processors wrote for this step.
            new SortProcesser().addDefaultSort(GPTInput, jsonOutPut, isLast, solutionSteps, rowNumberList);

            // Removed so that schemas are not embedded in every stored solution step.
            jsonOutPut.remove("metricInfo");
            solutionSteps.add(jsonOutPut);
        }

        // Only plans with showDefine get display settings built into the context.
        if (generalSql.containsKey("showDefine")) {
            ConvertorJsonCommonMethod.buildGeneralShowDefine(context, generalSql);
        }
        if (solutionSteps.size() < 0) {
            return null;
        }
        // The step list is non-empty here because canExecuteConversion required at least one input
        // step, so the last index is valid.
        JSONArray select =
            solutionSteps.getJSONObject(solutionSteps.size() - 1).getJSONArray("select");
        // A final step without select returns null, which validateConversionResult turns into the
        // error output.
        if (CollectionUtils.isEmpty(select)) {
            return null;
        }
        // Sorts across all steps are rebuilt against the final step's select.
        new SortProcesser().reBuildSorts(solutionSteps, select);

        // Defaults to an empty list when the plan has no timeDimension; the sample plan supplies
        // ["Month"].
        List<String> timeDimension = (List<String>) generalSql.getOrDefault("timeDimension", new ArrayList<>());
        // Starts from any dataTag already in the context and stores the result back, so existing
        // tags are passed into the rebuild.
        context.put("dataTag",
            ConvertorJsonCommonMethod.buildFieldTypeInDataTag((List) context.getOrDefault("dataTag", new ArrayList<>()),
                select, timeDimension, SolutionStepConstants.IS_TIME));
        String mainDimension = generalSql.getString("mainDimension");
        // Runs only for a non-empty mainDimension and feeds the dataTag from the previous call
        // back in, so a field can be passed under both the time tag and the main-dimension tag.
        if (StringUtils.isNotEmpty(mainDimension)) {
            context.put("dataTag",
                ConvertorJsonCommonMethod.buildFieldTypeInDataTag((List) context.getOrDefault("dataTag", new ArrayList<>()),
                    select, Arrays.asList(mainDimension), SolutionStepConstants.IS_MAIN_DIMENSION));
        }

        // The returned array becomes conversionContext.solutionSteps, which doProcess validates
        // and then outputs.
        return solutionSteps;
    }

}
