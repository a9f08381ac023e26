/*
 * Four plain navigation targets with no fields or behavior beyond what every enum has.
 */
package com.zalrebex.wispapp.actions;

public enum NavigationAction {

    SHOW_CHAT,
    SHOW_CONTACT,
    GO_TO_BACKGROUND,
    SHOW_HOME_SCREEN;

}
