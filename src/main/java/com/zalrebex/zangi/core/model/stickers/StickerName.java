package com.zalrebex.zangi.core.model.stickers;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized names of a sticker package, read from JSON such as {"en": "Cats", "default": "Cats"}.
 */
public class StickerName {
    private final Map<String, String> localeMap = new HashMap<>();

    public Map<String, String> getLocaleMap() {
        return localeMap;
    }

    @JsonAnySetter
    public void setName(String locale, String name) {
        localeMap.put(locale, name);
    }
}
