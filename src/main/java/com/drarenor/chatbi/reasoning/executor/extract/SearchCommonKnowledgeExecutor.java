/*
 * Loads every file under classpath "knowledge/", renders each one through
 * TemplateLocalFileBroker4Knowledge with the context, and passes the rendered content through
 * keyed by the file's base name.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.knowledge.TemplateLocalFileBroker4Knowledge;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class SearchCommonKnowledgeExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchCommonKnowledgeExecutor.class);
    @Override
    public Output doProcess(JSONObject context) {
        log.info("SearchCommonKnowledgeExecutor开始");
        TemplateLocalFileBroker4Knowledge bean = SpringContextUtil.getBean(TemplateLocalFileBroker4Knowledge.class);
        Output through = Output.through();
        // Finds resources in any subfolder; the lookup goes through
        // PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch.
        Resource[] resources = PromptAssert.PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch(() ->
                new PathMatchingResourcePatternResolver().getResources("classpath:knowledge/**/*.*"), new Object[0]);
        // One try wraps the whole loop, so an error on one file stops the remaining files.
        // Contents kept before the error still stay in the returned output, and the exception is
        // not included in the log.
        try {
            for (Resource resource : resources) {
                // The key is the file name without its last extension, for example "terms.md"
                // becomes "terms"; the type comes from the resource URI.
                String name = StringUtil.getContentBeforeLastDot(resource.getFilename());
                String type = StringUtil.getKnowledgeType(resource.getURI().toString());
                String content = bean.get(type, name).getContent(context);
                through.keep(name, content);
            }
        } catch (Exception e) {
            log.error("SearchCommonKnowledgeExecutor异常");
        }
        log.info("SearchCommonKnowledgeExecutor结束");
        return through;
    }
}
