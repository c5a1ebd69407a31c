/*
 * Checks that the whole application starts and its actuator health endpoint reports UP.
 */
package com.drarenor.chatbi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApplicationTest extends WebTestBase {

    @Test
    void startsAndAnswersHealth() {
        assertEquals("UP", get("/actuator/health").getString("status"));
    }
}
