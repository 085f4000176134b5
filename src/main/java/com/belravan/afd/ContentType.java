package com.belravan.afd;

/**
 * The content type
 */
public enum ContentType {
    /**
     * Kinds of AFD data. readProductInfo sets USER_AUDIO_DATA only.
     */
    USER_STROKES_DATA,
    USER_AUDIO_DATA,
    LAYOUT_RESOURCE,
}
