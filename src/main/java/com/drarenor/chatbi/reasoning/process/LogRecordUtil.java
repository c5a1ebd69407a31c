/*
 * Turns the check-log entries collected during a pipeline run into agile log records. recordLog
 * scans every Output in the trace and takes each logCheckDtos list out of its context. It keeps
 * the largest list, normalises that list's codes with updateErrorLogCode, and writes one log line
 * per entry through LogUtils.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRecordUtil {
    private static final Logger log = LoggerFactory.getLogger(LogRecordUtil.class);

    /**
     * 记录日志工具
     */
    public static void recordLog(List<Map<String, Output>> outputTrace){
        log.info("recordLog,当前的链路id：{},mid:{}", MdcUtil.getTraceId(), MdcUtil.getMasterTraceId());
        List<CopyOnWriteArrayList<LogCheckDto>> logs = new ArrayList<>();
        for(Map<String, Output> stringOutputMap : outputTrace){
            for(Output value : stringOutputMap.values()){
                // Each list found is removed from its Output's context, so a second call on the
                // same trace finds no lists.
                if(value.getOutputContext().containsKey("logCheckDtos")){
                    // The cast throws ClassCastException if the stored value is any other kind of
                    // list.
                    CopyOnWriteArrayList<LogCheckDto> logCheckDtos = (CopyOnWriteArrayList<LogCheckDto>) value.getOutputContext().getOrDefault("logCheckDtos",new CopyOnWriteArrayList<>());
                    logs.add(logCheckDtos);
                    value.getOutputContext().remove("logCheckDtos");
                }
            }
        }
        // 取条目最多的一组日志DTO
        CopyOnWriteArrayList<LogCheckDto> logCheckDtos = logs.stream().max(Comparator.comparingInt(log -> log.size())).orElse(new CopyOnWriteArrayList<>());
        // The entries are changed in place and the same list is returned.
        logCheckDtos = updateErrorLogCode(logCheckDtos);
        for(LogCheckDto logCheckDto : logCheckDtos){
            JSONObject input = new JSONObject();
            input.put("input",logCheckDto.getInput());
            JSONObject output = new JSONObject();
            output.put("output", logCheckDto.getResult());
            LogUtils.buildAgileLog(LogUtils.MODULE_SCRUMBI, logCheckDto.getStep(), logCheckDto.getCode(), JSONObject.toJSONString(input), JSONObject.toJSONString(output),logCheckDto.getSuggestion());
        }
    }

    /**
     * 日志更新状态：最后一个非WARING、非SUCCESS记录之前的同类记录改为WARING
     */
    public static CopyOnWriteArrayList updateErrorLogCode(CopyOnWriteArrayList<LogCheckDto> logCheckDtos){
        if(CollectionUtils.isEmpty(logCheckDtos)){
            return logCheckDtos;
        }
        // Stays -1 when every code is WARING or SUCCESS, and then nothing is changed.
        int lastZeroIndex = -1;
        try{
            for (int i = 0; i < logCheckDtos.size(); i++) {
                LogCheckDto logCheckDto = logCheckDtos.get(i);
                if (!(LogUtils.WARING.equals(logCheckDto.getCode())||LogUtils.SUCCESS.equals(logCheckDto.getCode()))) {
                    lastZeroIndex = i; // 更新最后一个非WARING、非SUCCESS元素的索引
                }
            }
            if (lastZeroIndex != -1) {
                for (int i = 0; i < lastZeroIndex; i++) {
                    if(!(LogUtils.WARING.equals(logCheckDtos.get(i).getCode())||LogUtils.SUCCESS.equals(logCheckDtos.get(i).getCode()))){
                        // 将索引之前的此类元素设置为WARING
                        logCheckDtos.get(i).setCode(LogUtils.WARING);
                    }
                }
            }
        }catch (Exception e){
            // On failure the list is returned with whatever codes were already changed.
            log.error("updateErrorLogCode更新日志code异常",e);

        }
        return logCheckDtos;
    }

}
