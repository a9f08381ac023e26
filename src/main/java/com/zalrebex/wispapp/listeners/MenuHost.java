package com.zalrebex.wispapp.listeners;

/**
 * An activity with a toolbar that a selection menu can replace.
 */
public interface MenuHost {
    void setVisibilityMenu();

    void setVisibilityToolbar();

    MenuListener getMenuListener();
}
