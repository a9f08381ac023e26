/*
 * Contract for stored user credentials fetched by name, and for the country list, looked up by ISO
 * code, title or dialing code, or searched by text.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.user.UserCredentials;

import java.util.List;

public interface ItemManager extends ServiceStatus {
    void saveUserCredentials(UserCredentials cred);

    UserCredentials getUserCredentials(String name);

    /**********Country***********/
    List<Country> getCountries();

    Country getCountryByIso(String iso);
    Country getCountryByTitle(String title);

    /**
     * Returns a list because several countries can share one dialing code.
     */
    List<Country> getCountriesByCode(int code);

    List<Country> searchCountries(String text);
}
