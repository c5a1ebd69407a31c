/*
 * Reads the ground-config section from the environment and sets the JVM-wide
 * apollo.bootstrap.enabled system property to true only when its deployment value is exactly
 * "cloud". As an ApplicationContextInitializer it runs before the context refreshes, so the
 * property is already set when beans are created.
 */
package com.drarenor.chatbi.Initializer;

import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class ApolloControlInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final Logger log = LoggerFactory.getLogger(ApolloControlInitializer.class);
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();

        // 从环境中绑定 ground-config
        Binder binder = Binder.get(environment);
        // Startup fails with a RuntimeException when the section is absent, rather than defaulting
        // Apollo on or off.
        GroundModelConfig groundConfig = binder.bind(
                "ground-config",
                Bindable.of(GroundModelConfig.class)
        ).orElseThrow(() -> new RuntimeException("未找到 ground-config 配置"));

        // 判断是否为 "cloud"
        boolean enableApollo = "cloud".equals(groundConfig.getGroundDeployment());
        // 设置系统属性
        System.setProperty("apollo.bootstrap.enabled", String.valueOf(enableApollo));

        if (enableApollo) {
            log.info("当前为 cloud 模式，开启 Apollo");
        } else {
            log.info("当前为非 cloud 模式，关闭 Apollo");
        }
    }
}
