package com.drarenor.chatbi.client;

/**
 * Model tier a strategy or question asks for.
 */
public enum GPT_MODEL {
    GPT3_5_TURBO,
    GPT4,
    GPT4_TURBO
}
