/*
 * Turns on Spring's scheduled-task processing, so @Scheduled methods in the context get run.
 */
package com.drarenor.chatbi.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class ScheduleConfig {
}
