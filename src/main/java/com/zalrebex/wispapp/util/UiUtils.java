/*
 * Static helpers for Android views with no shared state, apart from the public lineSeparator that
 * containsLineBreak reads. They size list views and text, build animators, compose display names
 * and file extension labels, tint buttons by state, pick file icons and action colours, set up
 * right-to-left text, and show passwords and voice durations. Each method stands alone and may be
 * called in any order.
 */
package com.zalrebex.wispapp.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.actions.ResponseAction;
import com.zalrebex.wispapp.extended.ImageSourceSpan;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.Logger;

public class UiUtils {

    /**
     * Read once from the system property when the class loads; containsLineBreak searches for this
     * exact sequence.
     */
    public static String lineSeparator = System.getProperty("line.separator");

    /**
     * Gives the list a fixed height equal to the sum of its rows, so it can sit inside another
     * scrolling container and show every row; the list must already have layout params.
     */
    public static void setListViewHeightToContent(ListView lv) {
        ListAdapter adapter = lv.getAdapter();

        if (adapter == null) {
            return;
        }

        int totalHeight = 0;

        // Each row is a fresh view, because null is passed as the convertView, and it is measured
        // with no size limit; a null row adds nothing.
        for (int i = 0; i < adapter.getCount(); i++) {

            View listItem = adapter.getView(i, null, lv);
            if(listItem != null) {
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }

        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Dividers sit only between rows, hence count minus one; three rows of 48 px with a 2 px
        // divider give 144 + 4 = 148, and an empty adapter gives 0.
        params.height = totalHeight + (lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        lv.setLayoutParams(params);
        lv.requestLayout();
    }

    /**
     * Scales both axes from scaleFrom to scaleTo together; the animator is returned unstarted so
     * the caller can set more options or run it in a set.
     */
    public static ObjectAnimator scaleAnimator(View view, float scaleFrom, float scaleTo, long duration) {
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("scaleX", scaleFrom, scaleTo);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("scaleY", scaleFrom, scaleTo);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhx, pvhy);
        anim.setDuration(duration);
        return anim;
    }

    public static ObjectAnimator translationAnimator(View view, float from, float to, long duration) {
        PropertyValuesHolder translation = PropertyValuesHolder.ofFloat("translationX", from, to);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, translation);
        anim.setDuration(duration);
        return anim;
    }

    public static ObjectAnimator alphaAnimator(View view, float from, float to, long duration) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("alpha", from, to));
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Joins first and last name with one space, using whichever part is present; "Ann" and "Lee"
     * give "Ann Lee", and a null first name with "Lee" gives "Lee".
     */
    public static String getProfileDisplayName(Profile profile, String defaultValue) {
        String displayName = defaultValue;
        if (profile != null) {

            String firstName =  profile.getFirstName();
            String lastName = profile.getLastName();
            firstName = firstName == null || firstName.isEmpty()? "" : firstName;
            lastName = lastName == null || lastName.isEmpty()? "" : lastName;
            if(!lastName.isEmpty())
                firstName = firstName.isEmpty()? lastName : firstName + " " + lastName;
            // Removing spaces only tests whether the name is blank; a name made only of spaces
            // falls back to defaultValue, while the returned name keeps its spaces.
            displayName = firstName.replaceAll(" ", "").isEmpty()? defaultValue : firstName;
        }

        return displayName;
    }

    /**
     * textSize is in pixels and the text uses a plain Paint with the default typeface, so the
     * width can differ from a styled view; the float width is cut to an int, and null or empty
     * text gives 0.
     */
    public static int measureTextWidth(String text, float textSize) {
        int textWidth = 0;
        if(text != null && !text.isEmpty()) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            textWidth = (int)paint.measureText(text, 0, text.length());
        }

        return textWidth;
    }

    public static int getListPreferredItemHeight(Activity activity) {
        final TypedValue typedValue = new TypedValue();

        try {
            activity.getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, typedValue, true);
        } catch(Exception e) {
            activity.getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, typedValue, true);
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Turns the resolved theme dimension into pixels with the density of the default display.
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Removes one trailing occurrence of c at most, so "a,b,," with ',' becomes "a,b,"; null or
     * empty input comes back unchanged.
     */
    public static String removeTrailingChar(String str, Character c) {
        int len = str != null? str.length() : 0;
        return len > 0 && str.charAt(len - 1) == c.charValue()? str.substring(0, str.length() - 1) : str;
    }

    public static boolean setClickableSubstring(TextView view, String text, String substring, ClickableSpan clickableSpan) {
        boolean isSet = false;

        if(text != null && substring != null) {
            int start = text.indexOf(substring);
            // When substring is absent, indexOf gives -1 and end becomes length minus one, so the
            // start >= 0 check below is what rejects that case; only the first occurrence is made
            // clickable.
            int end = text.indexOf(substring) + substring.length();

            if(end >= start && start >= 0 && end >= 0) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(spannableString);
                // The span only receives clicks once a link movement method is set; the
                // transparent highlight stops the text from being tinted while pressed.
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setHighlightColor(Color.TRANSPARENT);

                isSet = true;
            }
        }

        return isSet;
    }

    /**
     * Measures through a throwaway TextView, so spans such as images and style changes count
     * toward the width; textSize is in pixels.
     */
    public static int measureSpannedWidth(Spanned text, float textSize, Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
        // The constant UNSPECIFIED is itself a valid spec of size 0 in unspecified mode, so the
        // view reports its natural one-line width.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return textView.getMeasuredWidth();
    }

    public static boolean containsLineBreak(String text) {
        return !TextUtils.isEmpty(text) && text.contains(lineSeparator);
    }

    /**
     * originalSpannedStr must be a SpannableStringBuilder, because it is cast and changed in
     * place; input supplies only the length of the range to scan.
     */
    public static void replaceImageSpans(StringBuilder input, Spanned originalSpannedStr) {
        ImageSpan[] spans = originalSpannedStr.getSpans(0, input.length(), ImageSpan.class);
        for (ImageSpan span : spans) {
            final Drawable drawable = span.getDrawable();
            String source = span.getSource();
            // The new span keeps the drawable, the source and the exact range of the old span
            // before the old one is removed, so the text gains a span of the other type without
            // shifting.
            ImageSourceSpan replace = new ImageSourceSpan(drawable, source);
            ((SpannableStringBuilder) originalSpannedStr).setSpan(replace,
                    ((SpannableStringBuilder) originalSpannedStr).getSpanStart(span),
                    ((SpannableStringBuilder) originalSpannedStr).getSpanEnd(span),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ((SpannableStringBuilder) originalSpannedStr).removeSpan(span);
        }
    }

    /**
     * accentColor and primaryDarkColor are colour resource ids resolved through ContextCompat; the
     * enabled state comes first and gets the accent colour, and any other state gets the dark
     * colour.
     */
    public static void setEnabledButtonTint(Button button, Context context, int accentColor, int primaryDarkColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[] {
                ContextCompat.getColor(context, accentColor),
                ContextCompat.getColor(context, primaryDarkColor)
        };

        ColorStateList tintList = new ColorStateList(states, colors);
        // The AppCompat support tint is used only on API 21 exactly; every other level, and any
        // button that is not an AppCompatButton, goes through ViewCompat.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && button instanceof AppCompatButton) {
            ((AppCompatButton) button).setSupportBackgroundTintList(tintList);
        } else {
            ViewCompat.setBackgroundTintList(button, tintList);
        }
    }

    /**
     * The colours run opposite to setEnabledButtonTint: a pressed button takes the dark colour and
     * one not pressed takes the accent colour.
     */
    public static void setPressedButtonTint(Button button, Context context, int accentColor, int primaryDarkColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] {-android.R.attr.state_pressed}, // not pressed
        };

        int[] colors = new int[] {
                ContextCompat.getColor(context, primaryDarkColor),
                ContextCompat.getColor(context, accentColor)
        };

        ColorStateList tintList = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && button instanceof AppCompatButton) {
            ((AppCompatButton) button).setSupportBackgroundTintList(tintList);
        } else {
            ViewCompat.setBackgroundTintList(button, tintList);
        }
    }

    /**
     * type must not be null, because a switch on a null enum throws; paired formats share one
     * drawable, and UNKNOWN or any other value gets the unknown icon.
     */
    public static void setFileIconBackground(ImageView view, FileExtensionType type) {
        switch (type) {
            case AUDIO:
                view.setBackgroundResource(R.drawable.audio_msg);
                break;
            case TXT:
                view.setBackgroundResource(R.drawable.txt_file_msg);
                break;
            case CSV:
                view.setBackgroundResource(R.drawable.csv_file_msg);
                break;
            case RTF:
                view.setBackgroundResource(R.drawable.rtf_file_msg);
                break;
            case PDF:
                view.setBackgroundResource(R.drawable.pdf_file_msg);
                break;
            case DOCX:
            case DOC:
                view.setBackgroundResource(R.drawable.doc_file_msg);
                break;
            case PPTX:
            case PPT:
                view.setBackgroundResource(R.drawable.ppt_file_msg);
                break;
            case XLSX:
            case XLS:
                view.setBackgroundResource(R.drawable.xls_file_msg);
                break;
            default:
                view.setBackgroundResource(R.drawable.unknown_file_msg);
        }
    }

    /**
     * Uses the same mapping as setFileIconBackground, but with the media variants of each
     * drawable.
     */
    public static void setFileMediaIconBackground(ImageView view, FileExtensionType type) {
        switch (type) {
            case AUDIO:
                view.setBackgroundResource(R.drawable.audio_msg_media);
                break;
            case TXT:
                view.setBackgroundResource(R.drawable.txt_file_media);
                break;
            case CSV:
                view.setBackgroundResource(R.drawable.csv_file_media);
                break;
            case RTF:
                view.setBackgroundResource(R.drawable.rtf_file_media);
                break;
            case PDF:
                view.setBackgroundResource(R.drawable.pdf_file_media);
                break;
            case DOCX:
            case DOC:
                view.setBackgroundResource(R.drawable.doc_file_media);
                break;
            case PPTX:
            case PPT:
                view.setBackgroundResource(R.drawable.ppt_file_media);
                break;
            case XLSX:
            case XLS:
                view.setBackgroundResource(R.drawable.xls_file_media);
                break;
            default:
                view.setBackgroundResource(R.drawable.unknown_file_media);
        }
    }

    /**
     * A null type gives an empty string, and UNKNOWN gives the enum's own label; any other type
     * upper-cases typeStr, which must then be non-null, so "pdf" becomes "PDF".
     */
    public static String formatFileExtension(FileExtensionType type, String typeStr) {
        String result = "";

        if(type != null) {
            switch (type) {
                case UNKNOWN:
                    result = FileExtensionType.UNKNOWN.getTypeStr();
                    break;

                default:
                    result = typeStr.toUpperCase();
            }
        }

        return result;
    }

    /**
     * Applies only on API 17 and above when the is_rtl resource is true; when it is false the
     * direction is left as it was and is not reset.
     */
    public static void setRtlTextDirection(TextView view) {
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRTL = view.getContext().getResources().getBoolean(R.bool.is_rtl);
            if (isRTL)
                view.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    /**
     * Aligns text to the view's start edge under the same is_rtl and API 17 conditions; a false
     * resource value leaves the alignment unchanged.
     */
    public static void setRtlTextAlignment(TextView view) {
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRTL = view.getContext().getResources().getBoolean(R.bool.is_rtl);
            if (isRTL)
                view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Sets the app's text face (medium sans-serif) on the view; a null view is ignored.
     */
    public static void applyFont(TextView view) {
        if (view != null) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
    }

    public static void setPasswordVisible(EditText editText, boolean isVisible) {
        if(editText != null) {
            // A null transformation shows plain text, and a new PasswordTransformationMethod masks
            // it.
            PasswordTransformationMethod transformationMethod = isVisible ? null : new PasswordTransformationMethod();

            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(transformationMethod);
            // Moves the cursor to the end of the text after the transformation changes.
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * alpha runs from 0 to 255 and action must not be null; ACCEPT and the default share one
     * green, DECLINE is red, and CONTAINER and MESSAGE are white.
     */
    public static int getActionColor(int alpha, ResponseAction action) {
        int color;

        switch (action) {
            case ACCEPT:
                color = Color.argb(alpha, 112, 190, 100);
                break;
            case DECLINE:
                color = Color.argb(alpha, 244, 67, 54);
                break;
            case CONTAINER:
                color = Color.argb(alpha, 255, 255, 255);
                break;
            case MESSAGE:
                color = Color.argb(alpha, 255, 255, 255);
                break;
            default:
                color = Color.argb(alpha, 112, 190, 100);
        }

        return color;
    }

    /**
     * Text colours to pair with getActionColor: white on ACCEPT, DECLINE and MESSAGE, a dark slate
     * on CONTAINER, and the same green as the default background on any other action.
     */
    public static int getActionTextColor(int alpha, ResponseAction action) {
        int color;

        switch (action) {
            case ACCEPT:
                color = Color.argb(alpha, 255, 255, 255);
                break;
            case DECLINE:
                color = Color.argb(alpha, 255, 255, 255);
                break;
            case CONTAINER:
                color = Color.argb(alpha, 70, 88, 110);
                break;
            case MESSAGE:
                color = Color.argb(alpha, 255, 255, 255);
                break;
            default:
                color = Color.argb(alpha, 112, 190, 100);
        }

        return color;
    }

    /**
     * secondsText holds whole seconds. For example, "75" becomes formatElapsed(75000). Null or
     * unparsable input shows zero.
     */
    public static void setVoiceDuration(String secondsText, TextView view) {
        if (view != null) {
            long sec = 0;

            if (secondsText != null) {
                try {
                    // A failed parse leaves sec at 0 after logging; a signed value such as "-5"
                    // parses and is passed on as negative.
                    sec = Long.valueOf(secondsText);
                } catch (NumberFormatException e) {
                    Logger.error("UIUtils", "convert voice duration ex = " + e.toString());
                }
            }

            view.setText(DateUtils.formatElapsed(sec * 1000));
        }
    }
}
