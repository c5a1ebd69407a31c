/*
 * Defines six Spring thread pools, each under a bean name so that other components can pick one by
 * qualifier. Each pool handles a task the same way: a free core thread runs it, otherwise it waits
 * in the bounded queue, and extra threads up to the maximum start only once that queue is full.
 * Each executor is configured and initialized before it is returned.
 */
package com.drarenor.chatbi.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolConfig {

    /**
     * 创建线程池
     */
    @Bean(value = "taskExecutorScrumbi")
    public Executor taskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数，线程池创建时 候初始化的线程数
        threadPoolTaskExecutor.setCorePoolSize(50);
        // 最大线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        threadPoolTaskExecutor.setMaxPoolSize(100);
        // 缓冲队列，用来缓冲执行任务的队列
        threadPoolTaskExecutor.setQueueCapacity(5000);
        // 允许线程的空闲时间60秒：当超过了核心线程之外的线程在空闲时间到达之后会被销毁
        threadPoolTaskExecutor.setKeepAliveSeconds(60);
        // 线程池名的前缀：设置好了之后可以方便我们定位处理任务所在的线程池
        threadPoolTaskExecutor.setThreadNamePrefix("scrumbi");
        // With AbortPolicy, a task submitted while 100 threads are busy and 5000 tasks are queued
        // throws RejectedExecutionException to the caller instead of being run or silently
        // dropped.
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // Builds the underlying pool from the settings above, so every setter must run before this
        // call.
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    /**
     * SSE event 投递专用线程池。
     */
    @Bean(value = "sseSendExecutor")
    public Executor sseSendExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Core and maximum are twice those of taskExecutorScrumbi with the same queue, so up to
        // 300 running plus 5000 queued tasks fit before rejection.
        threadPoolTaskExecutor.setCorePoolSize(150);
        threadPoolTaskExecutor.setMaxPoolSize(300);
        threadPoolTaskExecutor.setQueueCapacity(5000);
        threadPoolTaskExecutor.setKeepAliveSeconds(60);
        threadPoolTaskExecutor.setThreadNamePrefix("sseSend");
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    /**
     * demoV2 流水线专用线程池。
     */
    @Bean(value = "demoV2Executor")
    public Executor demoV2Executor() {
        // Same sizing and rejection behaviour as sseSendExecutor; only the thread names differ.
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        pool.setCorePoolSize(150);
        pool.setMaxPoolSize(300);
        pool.setQueueCapacity(5000);
        pool.setKeepAliveSeconds(60);
        pool.setThreadNamePrefix("demoV2");
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        pool.initialize();
        return pool;
    }

    /**
     * 线程池 - 设计流程
     */
    @Bean(value = "designPhaseExecutorScrumbi")
    public Executor designPhaseExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数，线程池创建时 候初始化的线程数
        threadPoolTaskExecutor.setCorePoolSize(5);
        // 最大线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        threadPoolTaskExecutor.setMaxPoolSize(50);
        // 缓冲队列，用来缓冲执行任务的队列
        threadPoolTaskExecutor.setQueueCapacity(500);
        // 允许线程的空闲时间60秒：当超过了核心线程之外的线程在空闲时间到达之后会被销毁
        threadPoolTaskExecutor.setKeepAliveSeconds(60);
        // 线程池名的前缀：设置好了之后可以方便我们定位处理任务所在的线程池
        threadPoolTaskExecutor.setThreadNamePrefix("designPhase");
        // Threads beyond 5 start only after 500 tasks are queued, so the 551st outstanding task
        // (50 running, 500 waiting) is rejected with an exception.
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    /**
     * 处理 AutoData 数据获取的任务
     */
    @Bean(name = {"autoDataThreadPool", "excelThreadPool"})
    public ThreadPoolTaskExecutor excelThreadPool() {
        // Returned as ThreadPoolTaskExecutor rather than Executor and registered under both names,
        // so it can be injected by either name with its pool-management methods visible; no
        // rejection handler is set, so the executor's default applies.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(64);
        executor.setMaxPoolSize(512);
        executor.setQueueCapacity(1000);  // 根据需要调整队列大小
        executor.setThreadNamePrefix("AutoDataThread-");
        // On shutdown, waits up to 300 seconds for the pool's threads to terminate.
        executor.setAwaitTerminationSeconds(300);
        executor.setKeepAliveSeconds(300);
        executor.initialize();
        return executor;
    }


    /**
     * 异步生成 DDL 语句
     */
    @Bean(name = "ddlCreateThreadPool")
    public Executor ddlCreateThreadPool() {
        // Small core of 4 with a 1000-task queue, so work mostly queues and threads beyond 4
        // appear only when 1000 tasks are waiting.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(16);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("ddlCreateThread-");
        executor.setAwaitTerminationSeconds(60);
        executor.setKeepAliveSeconds(60);
        executor.initialize();
        return executor;
    }
}
