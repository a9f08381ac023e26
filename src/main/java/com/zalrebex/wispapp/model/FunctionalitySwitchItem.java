package com.zalrebex.wispapp.model;

/**
 * A feature that can be switched on or off in the settings.
 */
public class FunctionalitySwitchItem {
    private String name;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
