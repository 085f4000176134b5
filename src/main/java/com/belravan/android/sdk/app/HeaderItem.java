/*
 * Holds one header title; the no-argument constructor leaves the text null.
 */
package com.belravan.android.sdk.app;

public class HeaderItem {

    private String text;

    public HeaderItem() {
    }

    public HeaderItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
