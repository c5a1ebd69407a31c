/*
 * Binds every mapper in the mysql.readAndWrite package to the bean named sqlSessionFactory, which
 * must exist.
 */
package com.drarenor.chatbi.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan(basePackages = "com.drarenor.chatbi.mapper.mysql.readAndWrite",
        sqlSessionFactoryRef = "sqlSessionFactory")
public class ReadWriteMapperConfig {
    // 空配置类，只用于扫描指定包的Mapper
}
