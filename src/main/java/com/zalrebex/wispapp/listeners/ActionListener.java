package com.zalrebex.wispapp.listeners;

/**
 * Listener a screen hands to its rows for their actions.
 */
public interface ActionListener {
}
