/*
 * Maps a service result string to SUCCESS for "OK" or FAILED for "FAILED".
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ServiceResultEnum {
    SUCCESS("OK"),
    FAILED("FAILED");

    private String result;

    ServiceResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @JsonCreator
    public static ServiceResultEnum getStatus(String res) {
        for (ServiceResultEnum sre : ServiceResultEnum.values()) {
            if (sre.getResult().equalsIgnoreCase(res))
                return sre;
        }
        return null;
    }
}
