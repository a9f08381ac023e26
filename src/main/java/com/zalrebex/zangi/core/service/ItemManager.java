package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.credentials.UserCredentials;

import java.util.List;

/**
 * Stores user credentials and offers country lookups by ISO code, dialing code or name.
 */
public interface ItemManager extends ServiceStatus {
    void saveCredentials(UserCredentials cred);

    UserCredentials getCredentials(String name);

    /**********Country***********/
    List<Country> getCountries();

    Country getCountryByIso(String iso);
    Country getCountryByCode(String code);

    /**
     * Returns at most limit countries.
     */
    List<Country> getCountriesByLimit(int limit);

    List<Country> getCountriesByName(String queryName);
}
