/*
 * Exposes datasource operations under scrumbi/datasource and delegates the work to
 * DatasourceProcess. Each handler logs its headers and catches any Exception, turning it into a
 * failed ResultBean with the message. The knowledge-collection handler fills the request's
 * identity fields from static Pipeline accessors and reads the time and output traces from
 * Pipeline. It clears Pipeline state in a finally block on both success and failure.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.DdlCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.DatasourceProcess;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("scrumbi/datasource")
@Api(value = "ScrumDatasourceController", tags = "8.数据源")
public class ScrumDatasourceController {

	@Autowired
	private DatasourceProcess datasourceProcess;

	/**
	 * All three headers are optional. routeKey is only logged and is not passed on; token and
	 * locale go to createDdl, whose JSONArray becomes the response data.
	 */
	@PostMapping("/ddl/create")
	@ApiOperation("根据数据生成ddl")
	public ResultBean<JSONArray> ddlCreate(@RequestBody List<DdlCreateReqDto> req, @RequestHeader(value = "token" , required = false)String token, @RequestHeader(value = "routeKey" , required = false)String routeKey, @RequestHeader(value = "locale", required = false) String locale) {
		log.info("ScrumBIController#ddlCreate routeKey:{},locale:{}", routeKey, locale);
		try {
			return ResultBean.ok(datasourceProcess.createDdl(req, token, locale));
		} catch (Exception e) {
			log.error("ddl生成异常：{}", e);
			return ResultBean.fail(e.getMessage());
		}
	}

	/**
	 * The token and routeKey headers are logged but not used as values. The token, router key,
	 * user id and tenant id come from Pipeline, and only locale comes from the request header.
	 */
	@PostMapping("/personal/knowledge/collect")
	@ApiOperation("个人知识搜集")
	public ResultBean<JSONObject> personalKnowledgeCollect(@RequestBody PersonalKnowledgeCollectReqDto req, @RequestHeader(value = "token" , required = false)String token, @RequestHeader(value = "routeKey" , required = false)String routeKey, @RequestHeader(value = "locale", required = false) String locale) {
		log.info("ScrumBIController#personalKnowledgeCollect req:{},routeKey:{},locale:{}",req, routeKey, locale);
		try {
			req.setLocale(locale);
			req.setToken(Pipeline.getUserToken());
			req.setRouterKey(Pipeline.getRouterKey());
			req.setUserId(Pipeline.getUserId());
			req.setTenantId(Pipeline.getTenantId());
			datasourceProcess.collectPersonalKnowledge(req);
			// The traces are read after collectPersonalKnowledge returns and before clearAll in
			// the finally block runs. The response is an empty JSONObject that carries a trace
			// only when the matching request flag is set.
			List<Map<String,String>> timeTrace = Pipeline.getTimeTrace();
			List<Map<String,Output>> outputTrace = Pipeline.getOutputTrace();
			return ResultBeanExtra.ok(new JSONObject()).withTimeTrace(req.isTimeTrace(),timeTrace).withExplain(req.isExplain(),outputTrace);
		} catch (Exception e) {
			log.error("个人知识搜集异常：{}", e);
			return ResultBean.fail(e.getMessage());
		}finally {
			// Runs after the return value has been built, on both the success and the exception
			// path.
			Pipeline.clearAll();
		}
	}

}
