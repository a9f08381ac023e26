package com.zalrebex.zangi.core.model.http;

/**
 * Body of the register reply; a dummy account still has to verify its number.
 */
public class LoginResultItem {
    private boolean dummy;

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
