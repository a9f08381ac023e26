/*
 * Mutable bean pairing a ConfigOption with integer settings and a label; ConfigGroup keeps a list
 * of these. Every field starts at the Java default of 0 or null, and no setter checks the value it
 * stores.
 */
package com.zalrebex.zangi.core.model.data;

@SuppressWarnings({"UnusedDeclaration"})
public class ConfigEntry {
    // Null until setOption is called.
    private ConfigOption option;
    // start and end are set independently; nothing here requires start to be at most end, or any
    // value to be non-negative.
    private int start;
    private int end;
    private int priority;
    private int retries;
    private int timeout;
    private int maxSize;
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ConfigOption getOption() {
        return option;
    }

    public void setOption(ConfigOption option) {
        this.option = option;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
