package com.zalrebex.zangi.core.database;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Initial rows of the countries table: every region libphonenumber knows, with its English name
 * and calling code.
 */
public class CountryData {
    public static final List<Country> countries = new ArrayList<>();

    static {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String iso : phoneUtil.getSupportedRegions()) {
            String title = new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
            countries.add(new Country(iso, title, phoneUtil.getCountryCodeForRegion(iso)));
        }
    }
}
