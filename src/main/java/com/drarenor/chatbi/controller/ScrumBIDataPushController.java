/*
 * Receives data pushed from outside callers and hands each payload to OperateESService, or to
 * SyncDataService for application names and table relations. The handlers share only the two
 * injected services and the configured expected batch size. Most handlers pass the body through
 * unchanged and answer ok. Only the indicator and data-set endpoints turn a service exception into
 * a failed ResultBean carrying its message. The standard-word endpoints check for an empty body
 * first and log it according to its size, and the table-relation endpoint stamps batch-level
 * identifiers onto each item before storing.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.DataSetPushDto;
import com.drarenor.chatbi.beans.dtos.chart.HabitualKnowledgeDto;
import com.drarenor.chatbi.beans.dtos.chart.NounKnowledgeDto;
import com.drarenor.chatbi.beans.dtos.chart.TableRelationsPushDto;
import com.drarenor.chatbi.beans.pojos.AppStandardWordII;
import com.drarenor.chatbi.beans.pojos.KMData;
import com.drarenor.chatbi.beans.pojos.ReportDto;
import com.drarenor.chatbi.beans.pojos.StandardWordData;
import com.drarenor.chatbi.beans.pojos.StandardWordDataII;
import com.drarenor.chatbi.beans.pojos.vector.DictioneryWord;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.service.OperateESService;
import com.drarenor.chatbi.service.SyncDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("scrumbi")
@Api(value = "ScrumBIDataPushController", tags = "7.数据推送")
public class ScrumBIDataPushController {

	@Resource
	private OperateESService operateESService;

	@Resource
	private SyncDataService syncDataService;

	/**
	 * Expected number of words per standard-word push, read from push.words.size and defaulting to
	 * 1000. It is only compared against the incoming list size for the log message and never
	 * limits or splits the batch.
	 */
	@Value("${push.words.size:1000}")
	private Integer push_words_size;

	/**
	 * The list goes to the service as received, with no null or empty check here, and the caller
	 * gets ok unless the service throws.
	 */
	@ApiOperation("推送KM数据")
	@PostMapping("/pushKMDatas")
	public ResultBean<Void> pushKMDatas(@RequestBody List<KMData> kmData) {
		operateESService.pushKMDatas(kmData);
		return ResultBean.ok();
	}

	@ApiOperation("推送KM数据V2")
	@PostMapping("/pushKMDatas/V2")
	public ResultBean<Void> pushKMDatasV2(@RequestBody List<KMData> kmData) {
		operateESService.pushKMDatasV2(kmData);
		return ResultBean.ok();
	}

	@ApiOperation("内部excel推送标准词")
	@PostMapping("/pushStandardWordDatas")
	public ResultBean<Void> pushStandardWordDatas(@RequestBody StandardWordData kmData) {
		operateESService.pushStandardWordData(kmData);
		return ResultBean.ok();
	}

	/**
	 * Needs the digi-middleware-auth-user header, which is forwarded as the token. A null body or
	 * an empty or null word list returns ok without calling the service. The only difference from
	 * /sync/pushStandardWord is that this handler passes false as the third service argument.
	 */
	@ApiOperation("对外用户推送标准词")
	@PostMapping("/pushStandardWord")
	public ResultBean<Void> pushWordDatas(@RequestBody StandardWordDataII standardWordDataII, @RequestHeader("digi-middleware-auth-user") String token) {
		// The elapsed time logged at the end covers the checks, the logging and the service call.
		long start = System.currentTimeMillis();
		if(Objects.isNull(standardWordDataII)){
			log.info("pushWordDatas,standardWordDataII为空");
			return ResultBean.ok();
		}
		if(CollectionUtils.isEmpty(standardWordDataII.getStandardWordDatas())){
			log.info("pushWordDatas,standardWordDataII.getStandardWordDatas为空");
			return ResultBean.ok();
		}
		// Small batches of under 50 items are logged in full; larger ones log only their size so
		// that big payloads do not flood the log.
		if(Objects.nonNull(standardWordDataII) && CollectionUtils.isNotEmpty(standardWordDataII.getStandardWordDatas()) && standardWordDataII.getStandardWordDatas().size() < 50){
			log.info("ScrumBIDataPushController#pushWordDatas， standardWordDataII: {}", standardWordDataII);
		}else if(Objects.nonNull(standardWordDataII) && CollectionUtils.isNotEmpty(standardWordDataII.getStandardWordDatas()) && standardWordDataII.getStandardWordDatas().size() >= 50){
			// With the default size of 1000, a 1000-item batch logs "满足预期" and a 999-item batch
			// logs "不满足预期". The Integer field is unboxed, so the comparison is numeric.
			log.info("ScrumBIDataPushController#pushWordDatas， 数据长度: {}，长度{}满足预期", standardWordDataII.getStandardWordDatas().size(), push_words_size == standardWordDataII.getStandardWordDatas().size() ?"":"不");
		}else {
			log.info("ScrumBIDataPushController#pushWordDataswe为空， standardWordDataII: {}", standardWordDataII.getStandardWordDatas());
		}
		// The false flag marks this call as the non-sync variant of the same service method.
		operateESService.pushStandardWordDataII(standardWordDataII, token, false);
		long end = System.currentTimeMillis();
		log.info("pushWordDatas接口耗时：{}ms", end - start);
		return ResultBean.ok();
	}

	/**
	 * Same null, empty and logging rules as pushWordDatas, with its own log tags. It passes true
	 * so the service takes its sync path.
	 */
	@ApiOperation("对外用户推送标准词同步")
	@PostMapping("/sync/pushStandardWord")
	public ResultBean<Void> pushWordDatasSync(@RequestBody StandardWordDataII standardWordDataII, @RequestHeader("digi-middleware-auth-user") String token) {
		long start = System.currentTimeMillis();
		if(Objects.isNull(standardWordDataII)){
			log.info("pushWordDatasSync,standardWordDataII为空");
			return ResultBean.ok();
		}
		if(CollectionUtils.isEmpty(standardWordDataII.getStandardWordDatas())){
			log.info("pushWordDatasSync,standardWordDataII.getStandardWordDatas为空");
			return ResultBean.ok();
		}
		if(Objects.nonNull(standardWordDataII) && CollectionUtils.isNotEmpty(standardWordDataII.getStandardWordDatas()) && standardWordDataII.getStandardWordDatas().size() < 50){
			log.info("ScrumBIDataPushController#syncpushWordDatas， standardWordDataII: {}", standardWordDataII);
		}else if(Objects.nonNull(standardWordDataII) && CollectionUtils.isNotEmpty(standardWordDataII.getStandardWordDatas()) && standardWordDataII.getStandardWordDatas().size() >= 50){
			log.info("ScrumBIDataPushController#syncpushWordDatas， 数据长度: {}，长度{}满足预期", standardWordDataII.getStandardWordDatas().size(), push_words_size == standardWordDataII.getStandardWordDatas().size() ?"":"不");
		}else {
			log.info("ScrumBIDataPushController#syncpushWordDataswe为空， standardWordDataII: {}", standardWordDataII.getStandardWordDatas());
		}
		// The true flag is the only thing that sets this call apart from the /pushStandardWord
		// handler.
		operateESService.pushStandardWordDataII(standardWordDataII, token, true);
		long end = System.currentTimeMillis();
		log.info("syncpushWordDatas接口耗时：{}ms", end - start);
		return ResultBean.ok();
	}

	@ApiOperation("推送应用级标准词")
	@PostMapping("/pushAppStandardWord")
	public ResultBean<Void> pushAppStandardWord(@RequestBody List<AppStandardWordII> appStandardWordIIS) {
		log.info("ScrumBIDataPushController#pushAppStandardWord appStandardWordIIS: {}",  appStandardWordIIS);
		operateESService.pushAppStandardWord(appStandardWordIIS);
		return ResultBean.ok();
	}

	@ApiOperation("推送字典")
	@PostMapping("/pushDictionary")
	public ResultBean<Void> pushDictionary(@RequestBody List<DictioneryWord> dictioneryWords) {
		log.info("ScrumBIDataPushController#pushDictionary dictioneryWords: {}",  dictioneryWords);
		operateESService.pushDictionary(dictioneryWords);
		return ResultBean.ok();
	}

	@ApiOperation("推送报表")
	@PostMapping("/pushReport")
	public ResultBean<Void> pushReport(@RequestBody ReportDto reportDto) {
		log.info("ScrumBIDataPushController#pushReport reportDto: {}",  reportDto);
		operateESService.pushReport(reportDto);
		return ResultBean.ok();
	}

	/**
	 * The token header is required, and locale is null when its header is absent. Any Exception
	 * from the service is caught, logged and returned as a fail result with its message, so the
	 * caller receives a failed ResultBean instead of an error response.
	 */
	@ApiOperation("接收指标/1.0数据集推送接口")
	@PostMapping("/pushIndicatorData")
	public ResultBean<Void> pushIndicatorData(@RequestBody JSONObject jsonObject, @RequestHeader("token")String token, @RequestHeader(value = "locale", required = false)String locale) {
		log.info("ScrumBIDataPushController#pushIndicatorData JSONObject: {}",  JSONObject.toJSONString(jsonObject));
		try {
			operateESService.pushIndicatorDataAndDataSetV1(jsonObject, token, locale);
		}catch (Exception e){
			log.error("pushIndicatorData异常，{}", e);
			return ResultBean.fail(e.getMessage());
		}
		return ResultBean.ok();
	}

	/**
	 * Takes no input. Any exception from syncDataService propagates to Spring instead of becoming
	 * a fail result.
	 */
	@ApiOperation(" 新增应用名称")
	@PostMapping("/addApplicationName")
	public ResultBean<Void> addApplicationName() throws Exception {
		syncDataService.addApplicationName();
		return ResultBean.ok();
	}

	/**
	 * The token and routerKey headers are required, and locale is optional. Only
	 * BussinessException is converted into a fail result; other runtime exceptions propagate.
	 */
	@ApiOperation("接收数据集推送接口")
	@PostMapping("/dataSet/push")
	public ResultBean<Void> pushDataSet(@RequestBody List<DataSetPushDto> dataSetPushDtos, @RequestHeader("token")String token,@RequestHeader("routerKey")String routerKey, @RequestHeader(value = "locale", required = false)String locale) throws BussinessException {
		log.info("ScrumBIDataPushController#pushDataSetV2 dataSetPushDtos: {}",  JSONObject.toJSONString(dataSetPushDtos));
		try {
			operateESService.pushDataSet(dataSetPushDtos, token, locale, routerKey);
		}catch (BussinessException e){
			log.error("pushDataSetV2异常，{}", e);
			return ResultBean.fail(e.getMessage());
		}
		return ResultBean.ok();
	}

	@ApiOperation("接收名词知识推送接口")
	@PostMapping("/nounKnowledge/push")
	public ResultBean<Void> pushNounKnowledge(@RequestBody List<NounKnowledgeDto> knowledges) {
		log.info("ScrumBIDataPushController#pushNounKnowledge knowledges: {}",  JSONObject.toJSONString(knowledges));
		operateESService.pushNounKnowledge(knowledges);
		return ResultBean.ok();
	}


	@ApiOperation("接收习惯知识推送接口")
	@PostMapping("/habitualKnowledge/push")
	public ResultBean<Void> pushHabitualKnowledge(@RequestBody List<HabitualKnowledgeDto> knowledges) {
		log.info("ScrumBIDataPushController#pushHabitualKnowledge knowledges: {}",  JSONObject.toJSONString(knowledges));
		operateESService.pushHabitualKnowledge(knowledges);
		return ResultBean.ok();
	}


	/**
	 * Copies the batch's applicationCode and version onto every relation and every afterBFS entry,
	 * so each stored item carries the batch identifiers. Relations are stored before the afterBFS
	 * list.
	 */
	@ApiOperation("表关系存储")
	@PostMapping("/tableRelationships/push")
	public ResultBean<Void> pushTableRelationships(@RequestBody TableRelationsPushDto tableRelationsPushDto) {
		log.info("ScrumBIDataPushController#pushTableRelationships : {}",  JSONObject.toJSONString(tableRelationsPushDto));
		// A null or empty relations list (CollectionUtils.isEmpty treats both as empty) deletes
		// all relations for this application code and version. The handler then returns without
		// touching afterBFS.
		if (CollectionUtils.isEmpty(tableRelationsPushDto.getRelations())) {
			syncDataService.deleteAllRelations(tableRelationsPushDto.getApplicationCode(), tableRelationsPushDto.getVersion());
			return ResultBean.ok();
		}
		tableRelationsPushDto.getRelations().forEach(tableRelationshipsDto -> {
			tableRelationshipsDto.setApplicationCode(tableRelationsPushDto.getApplicationCode());
			tableRelationshipsDto.setVersion(tableRelationsPushDto.getVersion());
		});
		syncDataService.pushTableRelationships(tableRelationsPushDto.getRelations());
		// afterBFS entries get the same applicationCode and version stamping before they are
		// stored through a separate service call.
		tableRelationsPushDto.getAfterBFS().forEach(tableRelationsDto -> {
			tableRelationsDto.setApplicationCode(tableRelationsPushDto.getApplicationCode());
			tableRelationsDto.setVersion(tableRelationsPushDto.getVersion());
		});
		syncDataService.pushTableRelations(tableRelationsPushDto.getAfterBFS());
		return ResultBean.ok();
	}


}
