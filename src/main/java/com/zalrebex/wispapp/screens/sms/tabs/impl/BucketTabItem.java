/*
 * A TabItem that holds a TabType, an optional ServerConfig and a visibility flag, all fixed at
 * construction since there are no setters. getType answers through the private readTab, and getConfig
 * and isVisible return the stored values unchanged.
 */
package com.zalrebex.wispapp.screens.sms.tabs.impl;

import com.zalrebex.wispapp.screens.sms.tabs.api.TabItem;
import com.zalrebex.zangi.core.model.data.ServerConfig;

public class BucketTabItem implements TabItem {

    private ServerConfig config;
    private TabType tab;
    private boolean visible;

    /**
     * With this constructor config stays null and visible stays false, so getConfig returns null and
     * isVisible returns false.
     */
    public BucketTabItem(TabType tab) {
        this.tab = tab;
    }

    public BucketTabItem(TabType tab, ServerConfig config, boolean visible) {
        this.tab = tab;
        this.config = config;
        this.visible = visible;
    }

    public ServerConfig getConfig() {
        return config;
    }

    private TabType readTab() {
        return tab;
    }

    @Override
    public TabType getType() {
        return readTab();
    }

    public boolean isVisible() {
        return visible;
    }
}
