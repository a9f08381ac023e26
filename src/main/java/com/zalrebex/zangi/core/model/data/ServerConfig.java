/*
 * Server configuration bean made of a BaseEntity id and name, a version, an endpoint, several
 * feature flags, a nullable timestamp, and lists of ConfigOption and ConfigGroup, whose groups in
 * turn hold ConfigEntry items. Setters store values without checks.
 */
package com.zalrebex.zangi.core.model.data;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class ServerConfig extends BaseEntity {
    private int version;
    private String endpoint;

    private boolean enabled;
    private boolean secure;
    private boolean debug;
    // autoUpdate starts false and sendAnalytics true; the other flags start false.
    private boolean autoUpdate = false;
    private boolean sendAnalytics = true;
    // Boxed, so null means not set, and unboxing getTimestamp() into a long throws
    // NullPointerException while it is null.
    private Long timestamp;

    // Both lists start as the shared immutable empty list, so adding to them in place throws until
    // setOptions or setGroups supply a mutable list; the setters keep the reference they are
    // given, null included.
    private List<ConfigOption> options = Collections.emptyList();
    private List<ConfigGroup> groups = Collections.emptyList();


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public List<ConfigOption> getOptions() {
        return options;
    }

    public void setOptions(List<ConfigOption> options) {
        this.options = options;
    }

    public List<ConfigGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ConfigGroup> groups) {
        this.groups = groups;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isSendAnalytics() {
        return sendAnalytics;
    }

    public void setSendAnalytics(boolean sendAnalytics) {
        this.sendAnalytics = sendAnalytics;
    }
}
