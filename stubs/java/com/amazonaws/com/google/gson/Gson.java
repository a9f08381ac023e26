// Stands in for the Gson copy shaded into older AWS Android SDK jars (com.amazonaws.com.google.gson), which the SDK on the class path no longer ships; the work is handed on to com.google.gson.
package com.amazonaws.com.google.gson;

import java.lang.reflect.Type;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
