/*
 * Abstract holder of an int id and a name, inherited by ConfigOption and ServerConfig.
 */
package com.zalrebex.zangi.core.model.data;

public abstract class BaseEntity {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
