package com.drarenor.chatbi.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.zaxxer.hikari.HikariDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.shardingsphere.driver.api.ShardingSphereDataSourceFactory;
import org.apache.shardingsphere.infra.config.algorithm.AlgorithmConfiguration;
import org.apache.shardingsphere.sharding.api.config.ShardingRuleConfiguration;
import org.apache.shardingsphere.sharding.api.config.rule.ShardingTableRuleConfiguration;
import org.apache.shardingsphere.sharding.api.config.strategy.sharding.StandardShardingStrategyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import javax.sql.DataSource;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.List;

/**
 * MySQL data sources: the plain one (spring.datasource) behind the readAndWrite and onlyRead mappers and
 * originalJdbcTemplate, and a ShardingSphere one over it in which scrumbi_personal_knowledge_op_log is split
 * by month of create_time into scrumbi_personal_knowledge_op_log_yyyyMM through MonthStandardShardingAlgorithm.
 */
@Configuration
public class DataSourceConfig {

    private static final String OP_LOG_TABLE = "scrumbi_personal_knowledge_op_log";

    /** Months of operation-log tables, from this one on, that the logic table routes to. */
    private static final int DATA_NODE_MONTHS = 120;

    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource.hikari")
    public HikariDataSource dataSource(DataSourceProperties properties) {
        return properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
    }

    @Bean
    @Primary
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, MyMetaObjectHandler metaObjectHandler) throws Exception {
        return sessionFactory(dataSource, metaObjectHandler);
    }

    @Bean
    public SqlSessionFactory secondarySqlSessionFactory(DataSource dataSource, MyMetaObjectHandler metaObjectHandler) throws Exception {
        return sessionFactory(dataSource, metaObjectHandler);
    }

    @Bean
    public JdbcTemplate originalJdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * The actual data nodes are the tables of this month and of the DATA_NODE_MONTHS - 1 months after it, the ones
     * written through the logic table by the operation-log aspect while the service runs. This month's and next
     * month's are made here when missing; the 25th-of-month task makes each later one. Statements that name a
     * month table, as the migration and the archive task do, go as written to the one data source.
     */
    @Bean
    @DependsOnDatabaseInitialization
    public DataSource writeShardingDataSource(DataSource dataSource) throws SQLException {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        List<String> tables = new ArrayList<>();
        for (int month = 0; month < DATA_NODE_MONTHS; month++) {
            String table = OP_LOG_TABLE + "_" + LocalDate.now().plusMonths(month).format(DateTimeFormatter.ofPattern("yyyyMM"));
            if (month < 2) {
                jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS " + table + " LIKE " + OP_LOG_TABLE);
            }
            tables.add(table);
        }
        ShardingTableRuleConfiguration tableRule = new ShardingTableRuleConfiguration(OP_LOG_TABLE,
                "ds." + String.join(",ds.", tables));
        tableRule.setTableShardingStrategy(new StandardShardingStrategyConfiguration("create_time", "month"));
        Properties algorithmProps = new Properties();
        algorithmProps.setProperty("strategy", "STANDARD");
        algorithmProps.setProperty("algorithmClassName", MonthStandardShardingAlgorithm.class.getName());
        ShardingRuleConfiguration shardingRule = new ShardingRuleConfiguration();
        shardingRule.getTables().add(tableRule);
        shardingRule.getShardingAlgorithms().put("month", new AlgorithmConfiguration("CLASS_BASED", algorithmProps));
        return ShardingSphereDataSourceFactory.createDataSource("chatbi", null,
                Collections.singletonMap("ds", dataSource), Collections.singletonList(shardingRule), new Properties());
    }

    @Bean
    public SqlSessionFactory writeSqlSessionFactory(@Qualifier("writeShardingDataSource") DataSource dataSource,
                                                    MyMetaObjectHandler metaObjectHandler) throws Exception {
        return sessionFactory(dataSource, metaObjectHandler);
    }

    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("writeShardingDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    private SqlSessionFactory sessionFactory(DataSource dataSource, MyMetaObjectHandler metaObjectHandler) throws Exception {
        MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.setConfiguration(new MybatisConfiguration());
        factory.setGlobalConfig(new GlobalConfig().setMetaObjectHandler(metaObjectHandler));
        factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapper/**/*.xml"));
        return factory.getObject();
    }
}
