/*
 * A BaseEntity id and name extended with an int code and a string value; ServerConfig holds a list
 * of these, and each ConfigEntry holds one.
 */
package com.zalrebex.zangi.core.model.data;

@SuppressWarnings({"UnusedDeclaration"})
public class ConfigOption extends BaseEntity {
    private int code;
    private String value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
