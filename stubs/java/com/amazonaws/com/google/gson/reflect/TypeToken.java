// Stands in for the shaded com.amazonaws.com.google.gson.reflect.TypeToken of older AWS Android SDK jars; com.google.gson.reflect.TypeToken reads the type argument of the subclass.
package com.amazonaws.com.google.gson.reflect;

public class TypeToken<T> extends com.google.gson.reflect.TypeToken<T> {
    protected TypeToken() {
    }
}
