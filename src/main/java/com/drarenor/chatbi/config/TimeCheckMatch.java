/*
 * Binds the timecheckmatch configuration prefix into a Spring bean, and Lombok generates accessors
 * for timeCheckList.
 */
package com.drarenor.chatbi.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "timecheckmatch")
@Data
public class TimeCheckMatch {
    private List<String> timeCheckList;
}
