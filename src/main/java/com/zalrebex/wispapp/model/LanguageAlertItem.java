package com.zalrebex.wispapp.model;

/**
 * A language the app can be shown in: name, native name, code and whether it is chosen.
 */
public class LanguageAlertItem {
    private String name;
    private String nativeName;
    private String code;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
