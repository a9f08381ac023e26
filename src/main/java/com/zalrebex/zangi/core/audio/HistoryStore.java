/*
 * Gives access to the country table and the stored user credentials through two stores built on
 * the application context. start opens the shared database helper, and stop closes it and resets
 * the secondary database provider.
 */
package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.core.database.CommonDatabaseHelper;
import com.zalrebex.zangi.core.database2.CountryStore;
import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.database2.UserCredentialsDao;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.service.ItemManager;

import java.util.List;

public class HistoryStore extends BaseService implements ItemManager {
    CountryStore countryStore = null;
    private UserCredentialsDao credentialsStore = null;
    Country itemCache = null;

    public HistoryStore() {
        countryStore = new CountryStore(context);
        credentialsStore = new UserCredentialsDao(context);
    }

    @Override
    public boolean start() {
        // Getting the instance is enough to open or create the shared database helper.
        CommonDatabaseHelper.getInstance(context);
        return true;
    }

    @Override
    public boolean stop() {
        CommonDatabaseHelper.getInstance(context).close();
        // Reset after the helper is closed, so a later start begins with a fresh secondary
        // database.
        DatabaseProvider.resetSecondary();
        return true;
    }

    @Override
    public Country getCountryByIso(String iso) {
        return countryStore.getByIso(iso);
    }

    @Override
    public List<Country> getCountriesByCode(int code) {
        return countryStore.getByCode(code);
    }

    @Override
    public List<Country> getCountries() {
        return countryStore.getAll();
    }

    @Override
    public List<Country> searchCountries(String text) {
        return countryStore.search(text);
    }

    @Override
    public Country getCountryByTitle(String title) {
        return countryStore.getByTitle(title);
    }

    @Override
    public UserCredentials getUserCredentials(String key) {
        return credentialsStore.findByUserId(key);
    }

    /**
     * Inserts when no row exists for the user id, and updates otherwise. Synchronisation stops two
     * threads on this instance from both seeing no row and both inserting.
     */
    @Override
    public synchronized void saveUserCredentials(UserCredentials data) {
        if (getUserCredentials(data.getUserId()) == null) {
            credentialsStore.insert(data);
        } else {
            credentialsStore.update(data);
        }
    }
}
