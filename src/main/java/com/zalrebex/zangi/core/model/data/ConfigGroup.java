/*
 * Bean holding a list of ConfigEntry items together with an id, a priority, a weight and a limit;
 * ServerConfig keeps a list of these groups.
 */
package com.zalrebex.zangi.core.model.data;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class ConfigGroup {
    private int id;
    private int priority;
    private int weight;
    private int limit;
    // Starts as the shared immutable empty list, so adding to what getItems returns throws
    // UnsupportedOperationException until setItems supplies a mutable list; setItems keeps the
    // reference it is given, null included.
    private List<ConfigEntry> items = Collections.emptyList();


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<ConfigEntry> getItems() {
        return items;
    }

    public void setItems(List<ConfigEntry> items) {
        this.items = items;
    }
}
