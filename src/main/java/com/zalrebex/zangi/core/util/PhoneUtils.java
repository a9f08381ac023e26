/*
 * Normalizes phone numbers. It removes the chat-domain suffix and leading +, # or * symbols, adds
 * a plus, and converts input to E.164 with libphonenumber, while the service's "87" numbers and
 * 3–4 digit short numbers skip that lookup. parseNumber is the core; getNumberWithoutPlus,
 * toPlainNumber and checkZangiUser build on it, and checkZangiUser then checks the result through
 * HttpServiceClient.checkNumbers off the caller's thread. The class also stores a
 * String-to-Integer map as JSON in SharedPreferences, reads identity values from the configuration
 * service, and has small helpers for language, storage and percentages.
 */
package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PhoneUtils {
    private static final String logTag = PhoneUtils.class.getCanonicalName();

    public static String stripDomain(String phone) {
        if (phone == null) return "";
        if (phone.contains("@im.chat.example")) {
            return phone.substring(0, phone.indexOf("@"));
        }
        return phone;
    }

    /**
     * Null or empty input returns null, unlike stripDomain's empty string. After the domain is
     * cut, each leading +, # or * is removed in turn, so "+*123" gives "123".
     */
    public static String stripPrefixSymbols(String number) {
        if (StringUtils.isEmptyString(number)) {
            return null;
        }
        number = stripDomain(number);
        while (hasSpecialPrefix(number)) {
            number = number.substring(1, number.length());
        }
        return number;
    }

    public static String addPlusPrefix(String number) {
        if (number == null) return "";
        if (number.contains("@im.chat.example")) {
            number = number.substring(0, number.indexOf("@"));
            if (!hasSpecialPrefix(number))
                number = "+" + number;
        } else if (!hasSpecialPrefix(number))
            number = "+" + number;
        return number;
    }

    /**
     * The number must not be null; only its first character is checked.
     */
    public static boolean hasSpecialPrefix(String number) {
        return number.startsWith("+") || number.startsWith("#") || number.startsWith("*");
    }

    /**
     * Returns the normalized number, or null when the input is null, unparseable or rejected.
     * Branches are tried in order: a short number, only when isShortAllowed, is returned as typed;
     * a number starting with "87" gets a plus, so "87555" gives "+87555"; "+87..." is kept as is;
     * anything else is parsed by libphonenumber for the region of regionCodeZipCode read as a
     * country calling code, then formatted as E.164.
     */
    public static String parseNumber(String number, String regionCodeZipCode, boolean isShortAllowed) {
        boolean valid = false;
        if (number == null) return null;
        String output = null;
        if (isShortAllowed && isShortNumber(number)) {
            if (hasSpecialPrefix(number)) {
                output = number.substring(1);
            } else {
                output = number;
            }
            valid = true;
        } else if (number.startsWith("87")) {
            output = "+" + number;
            valid = true;
        } else if (number.startsWith("+87")) {
            output = number;
            valid = true;
        } else {

            // A non-numeric regionCodeZipCode makes Integer.parseInt throw, and libphonenumber
            // throws on unparseable input; both reach the catch and end in null.
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber numberInstance = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(regionCodeZipCode)));
                // Output is filled even for numbers that fail validation, but it is returned only
                // when valid is set.
                output = phoneUtil.format(numberInstance, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) != null ? phoneUtil.format(numberInstance, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
                if (phoneUtil.isValidNumber(numberInstance)) {
                    valid = true;
                } else {
                    // For calling code 374, a number libphonenumber rejects is still accepted when
                    // its E.164 form is 12 characters long: a plus and 11 digits.
                    if (regionCodeZipCode.equals("374")){
                        if (output!=null && output.length()==12){
                            valid = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug("App", e.getMessage());
                valid = false;
            }
        }
        // A doubled plus is cut to one.
        if (output != null && output.startsWith("++")) {
            output = output.substring(1);
        }
        return valid && output != null ? output : null;
    }

    /**
     * With extendedAllowed, short numbers come back as parsed, without a plus, and a leading plus
     * is removed from all other results. Without it, short numbers are not recognized and any
     * result that lacks a plus gives null.
     */
    public static String getNumberWithoutPlus(String number, String regionCodeCountryCode, boolean extendedAllowed) {
        number = parseNumber(number, regionCodeCountryCode, extendedAllowed);
        if (extendedAllowed) {
            if (number != null && number.startsWith("+")) {
                return number.substring(1);
            } else return number;
        } else {
            if (number != null && number.startsWith("+")) {
                return number.substring(1);
            } else return null;
        }
    }

    public static long parseDigitsToLong(String number, String regionZipCode) {
        // Keeps only the digits, so "+1 (650) 555" gives 1650555. Input with no digits, or with
        // more digits than a long can hold, makes Long.valueOf throw NumberFormatException.
        String result = number.replaceAll("[^0-9]", "");
        return Long.valueOf(result);
    }

    /**
     * Parses without short numbers and drops the plus; when parsing fails, the original input is
     * returned unchanged rather than null.
     */
    public static String toPlainNumber(String number, String regionCode) {
        String n = PhoneUtils.parseNumber(number, regionCode, false);
        if (n != null && n.startsWith("+")) {
            return n.substring(1);
        }
        return number;
    }

    /**
     * True only for a non-empty, digits-only string of length 3 or 4, such as "112" or "1234";
     * "+112" fails the digits test.
     */
    public static boolean isShortNumber(String phone) {
        boolean isShortNumber = false;
        if (!TextUtils.isEmpty(phone) && TextUtils.isDigitsOnly(phone)) {
            if (hasSpecialPrefix(phone))
                phone = phone.substring(1);
            if (phone.length() == 3 || phone.length() == 4) {
                isShortNumber = true;
            }


        }

        return isShortNumber;
    }

    /**
     * Numbers dialed straight away: the service's own "87" range and short numbers, the ones
     * parseNumber accepts without a country lookup.
     */
    public static boolean isDirectCallNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return number.startsWith("87") || number.startsWith("+87") || isShortNumber(number);
    }


    /**
     * Saves the map as one JSON string under "My_map" in the preferences file named by
     * AppConstants.MISSED_CALL_MAP, replacing any earlier map; both commits write synchronously.
     */
    public static void saveStringIntegerMap(Map<String, Integer> map, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.MISSED_CALL_MAP, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            JSONObject json = new JSONObject(map);
            String jsonString = json.toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();

        }
    }

    /**
     * Reads the map written by saveStringIntegerMap, and a missing entry parses as "{}" to give an
     * empty map. If a value is not an Integer, the cast throws, the exception is printed and the
     * entries read so far are returned.
     */
    public static Map<String, Integer> loadStringIntegerMap(Context ctx) {
        Map<String, Integer> outputMap = new HashMap<String, Integer>();

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(AppConstants.MISSED_CALL_MAP, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            try {
                String jsonString = sharedPreferences.getString("My_map", (new JSONObject()).toString());

                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputMap;
    }

    /**
     * Returns the code when it is "en", "ru" or "hy", and "en" otherwise, including for null.
     */
    public static String getSupportedLanguage(String language) {
        String result = language;
        String[] strings = new String[]{"en", "ru", "hy"};

        boolean isRan = false;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(language)) {
                isRan = true;
                break;
            }
        }

        if (!isRan) {
            result = "en";
        }
        return result;
    }

    /**
     * Gives the free bytes on external storage. From API 18 the long-returning StatFs methods are
     * used. Older releases cast to long before multiplying, so 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 instead of overflowing int.
     */
    public static Long getAvailableStorage() {
        android.os.StatFs stat = new android.os.StatFs(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        Long avalibleSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            avalibleSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            avalibleSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        return avalibleSize;
    }

    /**
     * Gives a truncated integer percentage, so 1 of 3 gives 33. A total of zero or less gives 0
     * instead of dividing by zero.
     */
    public static long getPercentage(long keyData, long allData) {
        if (allData > 0) {
            return keyData * 100 / allData;
        }
        return 0;
    }

    /**
     * Receives the outcome of checkZangiUser on the activity's UI thread.
     */
    public interface ZangiCheckListener {

        public void onResult(ZangiStatus status);

        /**
         * INVALID is sent when the number cannot be normalized, NOT_CONNECTED when the request
         * gives no successful result, and ZANGI or NOT_ZANGI when the returned list is non-empty
         * or empty.
         */
        enum ZangiStatus {
            NOT_CONNECTED,
            NOT_ZANGI,
            INVALID,
            ZANGI
        }
    }

    public static String getZipCode() {
        return getZipCodeOr("");
    }

    /**
     * Reads the stored zip code from the configuration service, passing def as the default;
     * getZipCode passes an empty string.
     */
    public static String getZipCodeOr(String def) {
        return AppServices.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", def);
    }

    public static String getDisplayName() {
        return getDisplayNameOr("");
    }

    /**
     * Reads the stored display name the same way as getZipCodeOr, with def as the default.
     */
    public static String getDisplayNameOr(String def) {
        return AppServices.getInstance().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", def);
    }


    /**
     * Submits the check to the application's main executor service and returns at once. The number
     * is normalized using the stored zip code as calling code, without short numbers; a null
     * result gives INVALID with no network call. Otherwise the single number is sent to
     * HttpServiceClient.checkNumbers: a null or failed result gives NOT_CONNECTED, a non-empty
     * returned list gives ZANGI and an empty one gives NOT_ZANGI.
     */
    public static void checkZangiUser(final String number, final ZangiCheckListener l, final Activity context) {
        // Holds the activity weakly so the pending task does not keep it alive.
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(context);
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                final ZangiCheckListener.ZangiStatus  status;
                String phone = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
                if (phone == null) {
                    status = ZangiCheckListener.ZangiStatus.INVALID;
                } else {
                    List<String> phonesToCheck = new ArrayList<>();
                    phonesToCheck.add(phone);
                    ServiceResult<List<String>> result = HttpServiceClient.getInstance().checkNumbers(phonesToCheck, false);
                    if (result != null && result.isOk()) {
                        if (result.getBody().equals("INVALID")) {
                            status = ZangiCheckListener.ZangiStatus.INVALID;
                        } else {
                            boolean isZangi = result.getBody().size() > 0;
                            status = isZangi ? ZangiCheckListener.ZangiStatus.ZANGI : ZangiCheckListener.ZangiStatus.NOT_ZANGI;
                        }
                    } else {
                        status = ZangiCheckListener.ZangiStatus.NOT_CONNECTED;
                    }
                }

                // If the activity has been collected by the time the check ends, the result is
                // dropped and the listener is never called.
                if (activityWeakReference.get() != null) {
                    activityWeakReference.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (l != null) {
                                l.onResult(status);
                            }
                        }
                    });
                }
            }
        });
    }
}
