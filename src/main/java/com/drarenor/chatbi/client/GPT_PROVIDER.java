package com.drarenor.chatbi.client;

/**
 * Service that serves the model calls of a question.
 */
public enum GPT_PROVIDER {
    RH
}
