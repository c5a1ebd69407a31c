/*
 * Exposes Elasticsearch-style operations as POST endpoints under "scrumbi", and each handler hands
 * its input to exactly one of three injected components. EsConfigFacade takes index-level work:
 * detail, settings, mapping changes, index deletion, reindex and aliases. EsQueryExecutor takes
 * reads, and EsIndexFacade takes document writes and deletes. The controller keeps no state of its
 * own beyond those beans. It returns whatever JSONObject the delegate produces unchanged, so all
 * response shapes and error handling come from the delegates.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.EsQuery;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;
import com.drarenor.chatbi.reasoning.search.dto.AliasesDto;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;
import com.drarenor.chatbi.reasoning.search.dto.ReindexDto;
import com.drarenor.chatbi.reasoning.search.facade.EsConfigFacade;
import com.drarenor.chatbi.reasoning.search.facade.EsIndexFacade;
import com.drarenor.chatbi.reasoning.search.util.DslUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("all")
@RestController
@RequestMapping("scrumbi")
@Api(value = "SearchController",tags = "9.es操作")
public class SearchController {

    @Resource
    private EsQueryExecutor esQueryExecutor;
    @Resource
    private EsIndexFacade esIndexFacade;
    @Resource
    private EsConfigFacade esConfigFacade;

    @ApiOperation(value="查询索引信息")
    @PostMapping(value = "/indexDetail/{index}")
    public JSONObject indexDetail(@PathVariable("index") String index){
        return esConfigFacade.getIndexDetail(index);
    }

    @ApiOperation(value="设置索引信息")
    @PostMapping(value = "/setNewIndex/{index}")
    public JSONObject setNewIndex(@PathVariable("index") String index,@RequestBody JSONObject param){
        return esConfigFacade.setNewIndex(index,param);
    }

    @ApiOperation(value="更新索引信息")
    @PostMapping(value = "/changMapping/{index}")
    public JSONObject changMapping(@PathVariable("index") String index,
                          @RequestBody JSONObject param){
        return esConfigFacade.changeMapping(index,param);
    }

    @PostMapping(value = "/queryEsById")
    @ApiOperation(value = "queryEsById")
    public JSONObject queryEsById(@RequestBody EsQuery esQuery){
        // Reads index name and id from the request body instead of the path, then makes the same
        // queryById call as the /get/{index}/{id} endpoint.
        return esQueryExecutor.queryById(esQuery.getIndexName(),esQuery.getId());
    }

    @ApiOperation(value="透传参数调用es直接查询")
    @PostMapping(value = "/{index}/_search")
    public JSONObject search(@PathVariable("index") String index,
                             @RequestBody(required=false) JSONObject param,
                             HttpServletRequest request){
        // The body is optional, so param may be null when handed to DslUtil. The raw URL query
        // string is forwarded as well, so parameters after "?" reach the executor; the servlet API
        // returns null for it when the URL has none.
        return esQueryExecutor.queryByParam(index, DslUtil.JsonToString(param),request.getQueryString());
    }

    @ApiOperation(value="透传参数调用es直接查询")
    @PostMapping(value = "/{index}/count")
    public JSONObject count(@PathVariable("index") String index,@RequestBody(required = false)JSONObject param){
        // Like search but without forwarding the URL query string, so parameters after "?" are
        // dropped here.
        return esQueryExecutor.countByParam(index, DslUtil.JsonToString(param));
    }

    @ApiOperation(value="透传参数调用es根据id查询")
    @PostMapping(value = "/get/{index}/{id}")
    public JSONObject get(@PathVariable("index") String index, @PathVariable("id") String id){
        return esQueryExecutor.queryById(index,id);
    }

    @ApiOperation(value="根据模板与参数查询es")
    @PostMapping(value = "/retrieve/{index}/{dsl}")
    public JSONObject retrieve(@PathVariable("index") String index,
                               @PathVariable("dsl") String dsl,
                               @RequestBody JSONObject param){
        // Both the index and the dsl path segment go to the executor, with the required body
        // supplying its third argument.
        return esQueryExecutor.queryByDslTemplate(index,dsl,param);
    }

    @ApiOperation(value="批量向es中插入数据")
    @PostMapping(value = "/index/bulk/{index}")
    public JSONObject bulkIndex(@PathVariable("index") String index, @RequestBody List<BulkDto> param){
        // The whole list goes to the facade in one call; an empty JSON array arrives as an empty
        // list.
        return esIndexFacade.bulkInsert(index,param);
    }

    @ApiOperation(value="批量向es中更新数据")
    @PostMapping(value = "/update/bulk/{index}")
    public JSONObject bulkUpdate(@PathVariable("index") String index, @RequestBody List<BulkDto> param){
        return esIndexFacade.bulkUpdate(index,param);
    }

    @ApiOperation(value="批量向es中合并数据（如果指定id的数据不存在，则写入，否则只更新指定字段）")
    @PostMapping(value = "/merge/bulk/{index}")
    public JSONObject bulkMerge(@PathVariable("index") String index, @RequestBody List<BulkDto> param){
        return esIndexFacade.bulkMerge(index,param);
    }

    @ApiOperation(value="不指定id向es中插入数据")
    @PostMapping(value = "/index/{index}")
    public JSONObject index(@PathVariable("index") String index, @RequestBody JSONObject param){
        // Handles the id-less path; Spring picks this overload or the next one by path shape, not
        // by Java overloading.
        return esIndexFacade.insert(index,param);
    }

    @ApiOperation(value="指定id向es中插入数据")
    @PostMapping(value = "/index/{index}/{id}")
    public JSONObject index(@PathVariable("index") String index, @PathVariable("id") String id, @RequestBody JSONObject param){
        // The fourth argument is fixed to true for every request through this endpoint.
        return esIndexFacade.insertById(index,id,param,true);
    }

    @ApiOperation(value="指定id向局部更新单条es数据")
    @PostMapping(value = "/update/{index}/{id}")
    public JSONObject update(@PathVariable("index") String index, @PathVariable("id") String id, @RequestBody(required = false) JSONObject param){
        // The body is optional and a missing body is passed on as null, unlike updateByQuery and
        // deleteByQuery, which substitute an empty object.
        return esIndexFacade.updateById(index,id,param);
    }

    @ApiOperation(value="指定id向es中合并数据（如果指定id的数据不存在，则写入，否则只更新指定字段）")
    @PostMapping(value = "/merge/{index}/{id}")
    public JSONObject merge(@PathVariable("index") String index, @PathVariable("id") String id, @RequestBody JSONObject param){
        return esIndexFacade.mergeById(index,id,param);
    }

    @ApiOperation(value="更新索引数据，通常用来在词典重新加载后调用使变更词对历史数据生效")
    @PostMapping(value = "/updateByQuery/{index}")
    public JSONObject updateByQuery(@PathVariable("index") String index, @RequestBody(required = false) JSONObject param){
        // A missing body becomes an empty JSON object, so the facade never receives null; a
        // request with no body sends {}.
        return esIndexFacade.updateByQuery(index,param == null ? JSONObject.parseObject("{}") : param);
    }

    @ApiOperation(value="指定id在es中删除数据")
    @PostMapping(value = "/delete/{index}/{id}")
    public JSONObject delete(@PathVariable("index") String index, @PathVariable("id") String id){
        return esIndexFacade.delById(index,id);
    }


    @ApiOperation(value="根据条件删除数据")
    @PostMapping(value = "/deleteByQuery/{index}")
    public JSONObject deleteByQuery(@PathVariable("index") String index, @RequestBody(required = false) JSONObject param){
        // Same null-to-{} substitution as updateByQuery, so a bodiless request reaches the facade
        // with an empty condition object.
        return esIndexFacade.deleteByQuery(index,param == null ? JSONObject.parseObject("{}") : param);
    }

    @ApiOperation(value="删除索引(慎用！！！)")
    @PostMapping(value = "/deleteIndex/{index}")
    public JSONObject deleteIndex(@PathVariable("index") String index){
        // Removes the whole index in one call, with no confirmation or check at this layer.
        return esConfigFacade.deleteIndex(index);
    }

    @ApiOperation(value="数据重定向")
    @PostMapping(value = "/reIndex")
    public JSONObject reIndex(@RequestBody ReindexDto reindexDto){
        // Round-trips the DTO through a JSON string because the facade takes a JSONObject; the
        // keys are whatever names fastjson serializes for ReindexDto's properties.
        return esConfigFacade.reIndex(JSONObject.parseObject(JSONObject.toJSONString(reindexDto)));
    }

    @ApiOperation(value="设置别名")
    @PostMapping(value = "/setAliases")
    public JSONObject setAliases(@RequestBody AliasesDto aliasesDto){
        // Same DTO-to-JSONObject round trip as reIndex, applied to AliasesDto.
        return esConfigFacade.setAliases(JSONObject.parseObject(JSONObject.toJSONString(aliasesDto)));
    }

}
