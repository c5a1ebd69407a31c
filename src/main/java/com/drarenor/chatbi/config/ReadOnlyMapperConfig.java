/*
 * Binds every mapper in the mysql.onlyRead package to the bean named secondarySqlSessionFactory,
 * which must exist.
 */
package com.drarenor.chatbi.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan(basePackages = "com.drarenor.chatbi.mapper.mysql.onlyRead",
        sqlSessionFactoryRef = "secondarySqlSessionFactory")
public class ReadOnlyMapperConfig {
    // 空配置类，只用于扫描指定包的Mapper
}
