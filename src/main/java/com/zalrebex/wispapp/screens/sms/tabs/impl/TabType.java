/*
 * The kinds of tab an sms tab item can stand for.
 */
package com.zalrebex.wispapp.screens.sms.tabs.impl;

public enum TabType {
    EMOJI, RECENT, BUCKET,MARKET,SETTINGS,DELETE
}
