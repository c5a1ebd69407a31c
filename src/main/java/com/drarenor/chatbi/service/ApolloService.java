/*
 * Resolves feature switches as strings and chooses the source on every call. When the
 * GroundModelConfig bean reports ground deployment local, values come from local config beans or
 * fixed constants; otherwise they come from the Apollo application config with a default per key.
 * Beans are looked up through SpringContextUtil at call time rather than injected, so the Spring
 * context must be running before any method is called.
 */
package com.drarenor.chatbi.service;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.MatchTableConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 线上apollo接口，开源可本地配置，变量通过配置文件传入
 */
@Component
public class ApolloService {

    private static final Logger log = LoggerFactory.getLogger(ApolloService.class);



    /**
     * 是否开启问题单双引号处理总开关
     *
     * */
    public String getQuestionQuotationMarksSwitch(){
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        // The literal comes first, so a null deployment value counts as non-local instead of
        // throwing. Locally the quotation switch is always 1, and remotely it defaults to 0.
        if("local".equals(groundModelConfig.getGroundDeployment())){
            return  "1";
        }
        Config config  = ConfigService.getAppConfig();
        return config.getProperty("question_quotation_marks_switch","0");
    }


    /**
     * 是否开启使用自定义模型总开关
     *
     * */
    public String getCustomModel(){
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        if("local".equals(groundModelConfig.getGroundDeployment())){
            ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
            // Locally the switch comes from ModelConfig; remotely it comes from
            // scrumbi.customModel.switch with default false.
            return modelConfig.getEnableCustomModel();
        }
        Config config  = ConfigService.getAppConfig();
        return config.getProperty("scrumbi.customModel.switch","false");
    }


    /**
     * 是否开用开启matchtable功能
     *
     * */
    public String getMatchtableSwitch(){
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        if("local".equals(groundModelConfig.getGroundDeployment())){
            MatchTableConfig matchTableConfig = SpringContextUtil.getBean(MatchTableConfig.class);
            // The matchtable switch follows the same choice: MatchTableConfig locally, and
            // scrumbi.matchtable.switch with default false remotely.
            return matchTableConfig.getAienable();
        }
        Config config  = ConfigService.getAppConfig();
        return config.getProperty("scrumbi.matchtable.switch","false");
    }


    public String getTestApollo(){
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        // Local deployments get a fixed value, and remote ones read test.apollo with default 123.
        if("local".equals(groundModelConfig.getGroundDeployment())){
            return  "";
        }
        Config config  = ConfigService.getAppConfig();
        return config.getProperty("test.apollo","123");
    }







}
