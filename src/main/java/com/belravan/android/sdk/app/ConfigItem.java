/*
 * Holds one named setting as a mutable name/value pair, plus an optional text colour,
 * read/write/persistent flags, a raw byte payload, a visibility flag and a state listener. The
 * class only stores and returns these values. Nothing here calls the listener, so the holder of
 * the item decides when onStateChanged fires.
 */
package com.belravan.android.sdk.app;

public class ConfigItem {

    /**
     * -1 means no text colour was assigned. Only the three-argument constructor sets one.
     */
    private int textColor = -1;
    private String name, value;
    /**
     * The three flags default to false, and only the five-argument constructor sets them. There
     * are no setters for them, so they are fixed once the item is built.
     */
    private boolean allowRead = false, allowWrite = false, persistent = false;
    /**
     * null means no payload. hasData tests only for null, so an empty array still counts as data.
     */
    private byte[] data = null;
    /**
     * Items start visible. Only setVisible changes this.
     */
    private boolean visible = true;
    private StateListener listener = null;

    public ConfigItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ConfigItem(String name, String value, int textColor) {
        this(name, value);
        this.textColor = textColor;
    }

    /**
     * Leaves textColor at -1.
     */
    public ConfigItem(String name, String value, boolean allowRead, boolean allowWrite, boolean persistent) {
        this(name, value);
        this.allowRead = allowRead;
        this.allowWrite = allowWrite;
        this.persistent = persistent;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isAllowRead() {
        return allowRead;
    }

    public boolean isAllowWrite() {
        return allowWrite;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean hasData() {
        return null != data;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isVisible() {
        return visible;
    }

    public StateListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        // Colour, flags and data are left out. A null name or value prints as the word null.
        return "name = " + name + ", value = " + value;
    }

    /**
     * Takes a single boolean state. This class stores the listener but never invokes it.
     */
    public interface StateListener {
        public void onStateChanged(boolean state);
    }
}
