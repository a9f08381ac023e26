package com.zalrebex.wispapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.zangi.ZangiApplication;

import java.io.InputStream;
import java.util.Locale;

/**
 * Screen metrics, number formatting, search highlighting and small bitmap helpers for the views.
 */
public class DisplayUtils {
    private static final int MAX_SELECTED_COUNT = 10;

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Width and height of the area the activity can draw in, in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Width and height of the whole screen, system bars included, in pixels.
     */
    public static int[] getRealScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * The number with every digit in ASCII form, so numbers typed in another script can be sent and
     * compared; other characters are kept.
     */
    public static String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(Character.forDigit(Character.digit(c, 10), 10));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * True for 4 to 15 digits with no other characters.
     */
    public static boolean isValidNumber(String number) {
        return number != null && formatNumber(number).matches("[0-9]{4,15}");
    }

    /**
     * True when the text holds only characters a URL carries unencoded: letters, digits and
     * "-", ".", "_", "~".
     */
    public static boolean isUrlSafe(String text) {
        return text != null && text.matches("[A-Za-z0-9._~-]*");
    }

    /**
     * Sets the text with every case-insensitive occurrence of query coloured.
     */
    public static void setHighlightedText(TextView view, CharSequence text, String query, TextView.BufferType type) {
        if (text == null || query == null || query.isEmpty()) {
            view.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toString().toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        int color = view.getResources().getColor(R.color.app_main_color);
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            int end = start + lowerQuery.length();
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerQuery, end);
        }
        view.setText(spannable, type);
    }

    /**
     * Milliseconds rounded to whole seconds.
     */
    public static int toSeconds(long millis) {
        return (int) ((millis + 500) / 1000);
    }

    public static int getMaxSelectedCount() {
        return MAX_SELECTED_COUNT;
    }

    /**
     * The flag of the country with this ISO code, read from assets/flags/&lt;iso&gt;.png; null when
     * there is none.
     */
    public static Bitmap getFlagBitmap(String iso) {
        if (iso == null) {
            return null;
        }
        try (InputStream in = ZangiApplication.getContext().getAssets().open("flags/" + iso.toLowerCase(Locale.US) + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The localized name of a phone label such as "mobile", or the label itself.
     */
    public static String getLabelText(String label, Context context) {
        if (label == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : label;
    }
}
