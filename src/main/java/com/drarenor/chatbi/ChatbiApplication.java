/*
 * Starts the Spring Boot application with asynchronous execution and scheduled tasks enabled.
 * Extending the servlet initializer also lets the same application be deployed to an external
 * servlet container. The main method runs the application context and then logs a fixed multi-line
 * text.
 */
package com.drarenor.chatbi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAsync
@EnableScheduling
public class ChatbiApplication extends SpringBootServletInitializer {
    private static final Logger log = LoggerFactory.getLogger(ChatbiApplication.class);
    public static void main(String[] args) {
        // run returns only after the context has been refreshed, so the text below is logged after
        // startup completes; if startup throws, nothing is logged.
        SpringApplication.run(ChatbiApplication.class, args);
        String bootingText = "\u30fd\uff40\u3001\u30fd\uff40\u3001\u30fd\uff40\u30fd\uff40\u30fd \uff40\u30fd \u3001\u30fd\uff40\uff40\u30fd \u3001\u30fd\uff40\u3001\u30fd\uff40\n\ud83c\udf19\uff40\u30fd\u30fd\uff40\u30fd\u3001\u30fd\uff40\u30fd\uff40\u3001\u30fd\u30fd \u3001\uff40\uff40\u3001\uff40\u30fd \u3001\u30fd\uff40\u3001\u30fd\n \uff40\u3001\u30fd\uff40 \u3001\uff40 \u30fd\uff40\u30fd\u3001\u30fd \uff40\u3001\u30fd\u3001\u30fd\uff40\u3001\uff40\u3001\u30fd\uff40\u30fd\n\uff40\u3001 \u3001\u30fd\u30fd\uff40\u3001\uff40\u3001\u3001\u30fd\u30fd\u3001\u3001 \u3001 \u30fd\u3001\u30fd\uff40\uff40\u3001\u30fd\uff40\u30fd\n\uff40\u3001\u3001\u30fd \uff40\u30fd \u3001\u30fd\uff40\uff40\u30fd\u3001\u30fd\uff40\u3001\u3001\u30fd \u3001\u30fd\uff40\ud83d\udeb6\uff40\u30fd\uff40\u3001";
        // The leading newline makes the multi-line text start below the log prefix instead of on
        // the same line.
        log.info("\n" + bootingText);
    }
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // Used only when an external servlet container boots the application; registering this
        // class as the source gives the same component scanning and auto-configuration as running
        // main.
        return builder.sources(ChatbiApplication.class);
    }
}
