/*
 * Contact list filter choices, each paired with a fixed integer that getValue returns.
 */
package com.zalrebex.zangi.core.enums;

public enum ContactFilter {
    ALL(0),
    ZANGI(1),
    NON_ZANGI(2);

    private int value;

    ContactFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
