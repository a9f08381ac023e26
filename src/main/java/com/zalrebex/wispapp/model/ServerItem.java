package com.zalrebex.wispapp.model;

/**
 * A server address that can be picked as host.
 */
public class ServerItem {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
