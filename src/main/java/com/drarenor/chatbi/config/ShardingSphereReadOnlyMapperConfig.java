/*
 * Binds mappers in the shardingSphere.onlyRead package to the bean named readSqlSessionFactory,
 * which must exist.
 */
package com.drarenor.chatbi.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan(basePackages = "com.drarenor.chatbi.mapper.mysql.shardingSphere.onlyRead",
        sqlSessionFactoryRef = "readSqlSessionFactory")
public class ShardingSphereReadOnlyMapperConfig {

}
