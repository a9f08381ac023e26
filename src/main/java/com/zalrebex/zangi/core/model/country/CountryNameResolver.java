package com.zalrebex.zangi.core.model.country;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a country name, in English or in the device language, to its ISO region code.
 */
public class CountryNameResolver {
    private static CountryNameResolver instance;

    private final Map<String, String> isoByName = new HashMap<>();

    private CountryNameResolver() {
        for (String iso : Locale.getISOCountries()) {
            Locale locale = new Locale("", iso);
            isoByName.put(locale.getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), iso);
            isoByName.put(locale.getDisplayCountry().toLowerCase(), iso);
        }
    }

    public static synchronized CountryNameResolver getInstance() {
        if (instance == null) {
            instance = new CountryNameResolver();
        }
        return instance;
    }

    /**
     * Returns null for a null or unknown name.
     */
    public String getCountryCode(String countryName) {
        if (countryName == null) {
            return null;
        }
        String name = countryName.trim();
        String iso = isoByName.get(name.toLowerCase());
        return iso != null ? iso : isoByName.get(name.toLowerCase(Locale.ENGLISH));
    }
}
