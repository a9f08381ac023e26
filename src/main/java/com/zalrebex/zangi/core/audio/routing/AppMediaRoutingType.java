package com.zalrebex.zangi.core.audio.routing;

/**
 * Where call audio is played and recorded. The value is what the audio mixer is given.
 */
public enum AppMediaRoutingType {
    ROUTING_EARPIECE(0),
    ROUTING_SPEAKER(1),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2),
    ROUTING_BLUETOOTH(3);

    private final int value;

    AppMediaRoutingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
