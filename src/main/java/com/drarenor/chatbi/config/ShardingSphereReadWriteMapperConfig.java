/*
 * Binds mappers in the shardingSphere.readAndWrite package to the bean named
 * writeSqlSessionFactory, which must exist.
 */
package com.drarenor.chatbi.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan(basePackages = "com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite",
        sqlSessionFactoryRef = "writeSqlSessionFactory")
public class ShardingSphereReadWriteMapperConfig {

}
