/*
 * Plain serializable bean for one country: the three-argument constructor fills iso, title and
 * code but leaves id at 0 until setId is called, and the empty constructor with the setters lets a
 * reader fill every field.
 */
package com.zalrebex.zangi.core.model.country;

import java.io.Serializable;

/**
 * A row of the countries table: ISO region, display title and international calling code.
 */
public class Country implements Serializable {
    private int id;
    private String iso;
    private String title;
    /**
     * Held as an int, so a leading "+" or zeros are not kept, e.g. 44 rather than "+44".
     */
    private int code;

    public Country() {
    }

    public Country(String iso, String title, int code) {
        this.iso = iso;
        this.title = title;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
