/*
 * Defines what every sms tab item must supply: the TabType it stands for.
 */
package com.zalrebex.wispapp.screens.sms.tabs.api;

import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;

public interface TabItem {
    public TabType getType();
}
