package com.zalrebex.zangi;

/**
 * Installs the AppServices hub, which only the app's WispEngine assigns.
 */
public class TestServices extends AppServices {

    public static void install() {
        instance = new TestServices();
    }
}
