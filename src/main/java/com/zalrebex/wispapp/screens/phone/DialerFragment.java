/*
 * A phone keypad screen. Keypad buttons insert characters at the cursor of a number field. A text
 * watcher on that field shows or hides the add and delete buttons, fits the text size to the
 * field, and starts a background contact-name lookup. The lookup posts its name back to the UI
 * thread, and the result is kept only if that lookup is still the current one. The call button
 * places a call directly for numbers PhoneUtils.isDirectCallNumber accepts; otherwise it opens a
 * bottom sheet of call types whose choice reaches onOptionSelected. The last dialed number is kept
 * in preferences and restored into the field when it is empty or when returning from the call
 * activity.
 */
package com.zalrebex.wispapp.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.BottomSheetAdapter;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.ViewUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;

public class DialerFragment extends BaseActionFragment {

    /**
     * Used both as the screen tag passed to the base class and as the log tag.
     */
    private final String tag = DialerFragment.class.getCanonicalName();
    /**
     * Ceiling for growing the text in adjustTextSize, captured near the end of onCreateView. While
     * it is still 0, any adjustTextSize call returns early because the current size is above it.
     */
    private float defaultTextSize = 0;
    private EditText numberEditText;
    private TextView nameTextView;
    /**
     * Snapshot of the field text taken by the keypad listener and by startCallNow before they act
     * on it.
     */
    private String numberText;
    private View mainLayout;
    private AudioManager audioManager;
    private FrameLayout addButton;
    private FrameLayout deleteButton;
    private LinearLayout buttonsMenu;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    Animation zoomInAnimation;
    Animation zoomOutAnimation;
    private CallTypeBottomSheet bottomSheet;
    private FragmentActivity hostActivity;
    /**
     * Number captured when the bottom sheet is shown; the sheet callback passes it to
     * onOptionSelected, so later edits to the field do not change the target.
     */
    private String savedNumber;

    /**
     * Starts as Numbers; the watcher applies its focus rule only in that mode.
     */
    private DialerMode mode;
    /**
     * The most recently started lookup; posted results from any other thread are ignored by
     * comparing against it.
     */
    private Thread searchThread;

    enum DialerMode {
        Numbers,
        Text
    }

    /**
     * Screen tag, screen type and the starting Numbers mode are set here, before any view exists.
     */
    public DialerFragment() {
        super();
        setScreenTag(tag);
        setCurrentScreen(ScreenType.DIALER_T);
        mode = DialerMode.Numbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        numberEditText = (EditText) v.findViewById(R.id.screen_tab_dialer_editText_number);
        nameTextView = (TextView)v.findViewById(R.id.find_contact_name);
        buttonsMenu = (LinearLayout) v.findViewById(R.id.buttons_menu);

        // SDK levels above 15 are API 16 and later, where the sans-serif-light family can be
        // created by name.
        if(Build.VERSION.SDK_INT > 15) {
            numberEditText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        zoomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in2);

        // The integer argument is the key code keypadClickListener parses back from the view tag:
        // 0 to 9 are digits, 10 is star, 11 is hash and 15 is delete.
        ViewUtils.bindClickTagById(v, R.id.button0, "0", "+", 0, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button1, "1", "", 1, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button2, "2", "ABC", 2, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button3, "3", "DEF", 3, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button4, "4", "GHI", 4, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button5, "5", "JKL", 5, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button6, "6", "MNO", 6, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button7, "7", "PQRS", 7, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button8, "8", "TUV", 8, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button9, "9", "WXYZ", 9, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button_shape, "#", "", 11, keypadClickListener);
        ViewUtils.bindClickTagById(v, R.id.button_star, "*", "", 10, keypadClickListener);
        ViewUtils.bindClickTagByIdInt(v, R.id.screen_tab_dialer_button_del_layout, 15, keypadClickListener);

        // The video button goes to callClickListener, which reads only the field text and ignores
        // the tag.
        ViewUtils.bindClickTagByIdInt(v, R.id.screen_tab_dialer_button_video, 13, callClickListener);

        addButton = (FrameLayout) v.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButton = (FrameLayout) v.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainLayout = v.findViewById(R.id.main_dialer_layout);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        // The field starts unfocusable, so tapping it while empty does not raise the keyboard; the
        // watcher switches this on once text exists.
        numberEditText.setFocusable(false);
        numberEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add and delete buttons are shown while the field holds any text.
                if ( s.length() > 0 ) {
                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
                else {
                    addButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                // In Numbers mode the field becomes focusable only while it holds text, so an
                // empty field cannot raise the soft keyboard.
                if ( mode == DialerMode.Numbers ) {
                    boolean hasText = s.length() > 0;

                    numberEditText.setFocusableInTouchMode(hasText);
                    numberEditText.setFocusable(hasText);
                }

                // Detach while resizing so the size change does not re-trigger this watcher
                numberEditText.removeTextChangedListener(this);
                // count minus before is positive when characters were added: typing one digit
                // gives count 1 and before 0, so the shrink path runs; one deletion gives count 0
                // and before 1, so the grow path runs.
                adjustTextSize(s.toString(), (count-before > 0));
                numberEditText.addTextChangedListener(this);

                // Every change, including clearing, restarts the name lookup, so the shown name
                // follows the current text.
                searchContactName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Returning true consumes the long press, so the normal click does not also insert a 0
        // next to the plus sign.
        v.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                appendDigit("+");
                return true;
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on delete clears the whole field, which also hides the add and
                // delete buttons through the watcher.
                setNumberText("");
                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The native contact screen opens with the typed number only when the field is not
                // empty.
                if ( numberEditText.length() > 0 )
                    AbstractZangiActivity.startNativeContactActivity(getActivity(), numberEditText.getText().toString());
            }
        });

        // When the flag set around the call activity is on, the stored last number is restored. At
        // this point defaultTextSize is still 0, so the resize in the watcher returns early.
        if ( getPreferences().getBoolean("FROM_CALL_ACTIVITY", false) ) {
            setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }

        // Read after any restore above, so the field's starting size becomes the ceiling for later
        // growth.
        defaultTextSize = numberEditText.getTextSize();
        // Kept so showCallOptions can reach the activity's support fragment manager.
        hostActivity = getActivity();

        List<BottomSheetAdapter.SheetItem> itemList = new ArrayList<>();
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_audiocall, R.string.call_from_message));
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_videocall, R.string.video_call));
        itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_message, R.string.message_from_message));
        // Item positions are the whichButton values handled in onOptionSelected: 0 audio, 1 video,
        // 2 message. The optional items take positions 3 and 4 only when call-out is enabled. With
        // only call-back enabled, call-back sits at position 3 and is routed to
        // startCallNow.
        if (AppConstants.CALL_OUT_ENABLED) {
            itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_zangi_out, R.string.call_out));
        }
        if (AppConstants.CALLBACK_ENABLED) {
            itemList.add(new BottomSheetAdapter.SheetItem(R.drawable.numpad_callback, R.string.call_back_from_message));
        }
        BottomSheetAdapter bottomSheetAdapter = new BottomSheetAdapter(getContext(), itemList);

        // One sheet per created view. Its callback forwards savedNumber, not the live field text.
        this.bottomSheet = new CallTypeBottomSheet();
        this.bottomSheet.setListener(new BottomSheetCallback() {
            @Override
            public void onItemSelected(int whichButton) {
                onOptionSelected(whichButton, DialerFragment.this.savedNumber);
            }
        });
        this.bottomSheet.setAdapter(bottomSheetAdapter);

        return v;
    }

    /**
     * Validity is decided by getNumberWithoutPlus: a null result means invalid and shows a toast.
     * A valid number is stored raw as the last number, then either joins an existing call for the
     * normalized number or places a new one. An empty field recalls the stored number instead of
     * calling, and shows a prompt if nothing is stored.
     */
    private void startCallFromField() {
        String number = numberEditText.getText().toString();

        if(number.length() > 0) {
            String validNumber = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), true);
            if (validNumber != null) {
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                String numberForZangiCall = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), true);
                if (CallHelper.findCall(numberForZangiCall) == null) {
                    CallHelper.placeCall(getActivity(), number, numberForZangiCall, true);
                } else {
                    CallHelper.openExistingCall(getActivity(), numberForZangiCall, null);
                }
            } else
                showToastResId(R.string.invalid_number);
        } else if(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
            setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        } else
            showToastResId(R.string.please_enter_calling_number);
    }

    private final View.OnClickListener keypadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag must parse as an int; keys bound with bindClickTagById and
            // bindClickTagByIdInt carry the codes handled below.
            int key = Integer.parseInt(view.getTag().toString());

            numberText = numberEditText.getText().toString();

            // Key 12 clears the field, but only while the connection manager reports connected and
            // the field has text.
            if (key == 12) {
                boolean registered = getConnectionManager().isConnected();

                if ( registered && ! StringUtils.isEmptyString(numberText) ) {
                    DialerFragment.this.setNumberText(StringUtils.emptyString());
                }
            }
            else if ( key == 15 ) {
                // Deletes the character before the cursor. For "123" with the cursor at 2 the
                // result is "13" with the cursor at 1. With the cursor at 0, idx becomes 3, giving
                // "12" with the cursor at 2.
                int idx = numberEditText.getSelectionStart();

                // With the cursor at the start, delete from the end instead
                if ( idx == 0 ) {
                    idx = numberEditText.length();
                }

                getZangiApp().getSoundService().loadClickSound(R.raw.delete);
                getZangiApp().getSoundService().playClick();

                // An empty field gives idx 0 even after the fallback, so nothing is deleted and no
                // index goes below zero.
                if ( idx > 0 ) {
                    StringBuffer buf = new StringBuffer(numberText);
                    buf.delete(idx - 1, idx);

                    setNumberText(buf.toString());
                    numberEditText.setSelection(idx - 1);
                }
            }
            else {
                String symbol;
                // The DTMF tone uses the raw key code, so star and hash play as 10 and 11 before
                // they are mapped to symbols.
                getZangiApp().getSoundService().playDtmf(key);
                if (key == 10) {
                    symbol = "*";
                } else if (key == 11) {
                    symbol = "#";
                } else {
                    symbol = Integer.toString(key);
                }
                // The formatted symbol goes in at the cursor; appendDigit then moves the cursor
                // forward by exactly one position.
                String number = DisplayUtils.formatNumber(symbol);
                DialerFragment.this.appendDigit(number);
            }
        }
    };

    private final View.OnClickListener callClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String numberString = numberEditText.getText().toString();

            if ( numberString.length() > 0 ) {
                // Numbers accepted as direct-call numbers skip the sheet. They are matched against
                // existing calls in normalized form and placed with both the raw and the
                // normalized form.
                if ( PhoneUtils.isDirectCallNumber(numberString))  {
                    String normalizedNumber = PhoneUtils.getNumberWithoutPlus(numberString, PhoneUtils.getZipCode(), true);
                    if (CallHelper.findCall(normalizedNumber) == null) {
                        CallHelper.placeCall(getActivity(), numberString, normalizedNumber, true);
                    } else {
                        CallHelper.openExistingCall(getActivity(), normalizedNumber, null);
                    }
                }
                else {
                    showCallOptions(numberString, getActivity());
                }
            }
            else {
                // With an empty field the button recalls the stored last number and moves the
                // cursor to its end, so the next press places the call.
                setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));

                numberEditText.setSelection(numberEditText.length());
            }
        }
    };

    // Shrinks or grows the number text in 2px steps until it fits the field width
    private void adjustTextSize(String number, boolean adding) {
        // A fresh Paint at the field's current size measures the string. Each recursive step
        // changes the size by 2 px and measures again, so sizes move in steps such as 60, 58, 56
        // until the condition fails.
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberEditText.getTextSize());

        textPaint.getTextBounds(number, 0, number.length(), bounds);
        // Width is taken as the absolute sum of the bounds' left and right edges.
        int textWidth = Math.abs(bounds.left+bounds.right);
        // The limit is seven eighths of the measured width: a field 800 px wide allows 800 − 100 =
        // 700 px of text.
        int maxTextWidth = numberEditText.getMeasuredWidth() - numberEditText.getMeasuredWidth()/8;

        if (maxTextWidth >= 0) {
            float textSize = numberEditText.getTextSize();

            // Sizes below 2 px or above the captured default stop all adjustment, which also
            // bounds the recursion.
            if ( textSize < 2f || textSize > defaultTextSize)
                return;

            // Shrinking happens only on additions and growing only on removals, so a deletion
            // never makes the text smaller.
            if ( adding ) {
                if ( (textWidth > maxTextWidth && textSize > 2.0f) ) {
                    numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize - 2.0f));

                    adjustTextSize(number, true);
                }
            }
            else {
                // Growing stops once the text reaches the limit or the size reaches the default.
                if ( numberEditText.getTextSize() < defaultTextSize && textWidth < maxTextWidth  ) {
                    numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize + 2.0f));

                    adjustTextSize(number, false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is hidden on every resume, whatever the field's focus state.
        hideKeyboard(numberEditText);

        // The flag is cleared at once, so the restore runs only on the first resume after it was
        // set.
        if(getPreferences().getBoolean("FROM_CALL_ACTIVITY", false) ) {
            getPreferences().putBoolean("FROM_CALL_ACTIVITY", false);

            if(numberEditText.getText().length() > 1)
                numberEditText.getText().clear();
            // The restore is posted 10 ms later through a Handler on the main thread rather than
            // run inline here.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onPause() {
        Logger.debug(tag, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used for call-back. When there is no existing call for the raw text, the progress overlay is
     * shown before startCallBack runs; an existing call is opened instead. With an empty field the
     * stored number is recalled, or a prompt toast is shown.
     */
    private void startCallNow() {
        numberText = numberEditText.getText().toString();

        if(numberText.length() > 0) {
            if (CallHelper.findCall(numberText) == null) {
                showCallBackProgress(progressLayout, mainLayout, progressBar);
                boolean callStarted = startCallBack(numberText, progressLayout, mainLayout);
                // startCallBack returning false means no call proceeded, so the progress overlay is
                // removed again.
                if (!callStarted) {
                    hideProgress();
                }
            } else {
                CallHelper.openExistingCall(getActivity(), numberText, null);
            }
        } else if (numberEditText.length() > 0) {
            String validNumber = PhoneUtils.getNumberWithoutPlus(numberEditText.getText().toString(), PhoneUtils.getZipCode(), false);
            if ( validNumber != null ) {
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberEditText.getText().toString(), true);
                boolean isRegistered = getConnectionManager().isConnected();
                if(!isRegistered) {
                    showToastResId(R.string.not_connected_system_error);
                }
            } else
                showToastResId(R.string.invalid_number);
        } else if(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
            setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        } else
            showToastResId(R.string.please_enter_calling_number);
    }

    private void setNumberText(String str) {
        // The formatted form is used only in the log; the field receives str unchanged.
        String number = DisplayUtils.formatNumber(str);
        Logger.info(tag, "LOCALE_ number = " + str + " temp_number = " + number);
        numberEditText.setText(str);
    }

    /**
     * Inserts at the cursor rather than at the end, so digits can be typed into the middle of a
     * number.
     */
    private void appendDigit(String number) {
        int idx = numberEditText.getSelectionStart();
        StringBuilder builder = new StringBuilder(numberEditText.getText().toString());

        // Length cap: a field of 22 characters accepts one more, and at 23 further keys are
        // ignored.
        if(numberEditText.length() < 23) {

            builder.insert(idx, number);

            setNumberText(builder.toString());
            numberEditText.setSelection(idx + 1);
        }
    }

    /**
     * The tab layout, a static on HomeActivity, is re-enabled along with the main layout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        showView(mainLayout);

    }

    public void showCallOptions(String number, Context context) {
        savedNumber = numberEditText.getText().toString();
        // isAdded prevents showing the same sheet fragment twice, for example on a quick double
        // tap. The title is the formatted field text, which is also stored as savedNumber.
        if (!bottomSheet.isAdded()) {
            bottomSheet.setTitle(DisplayUtils.formatNumber(savedNumber));
            bottomSheet.show(hostActivity.getSupportFragmentManager(), "asd");
        }
    }

    private void placeVideoCall(String numberString) {
        // A false result from saving the call-out preference stops the video call before anything
        // is placed or stored.
        if ( ! CallHelper.saveCallOutPreference(true) ) {
            return;
        }

        CallHelper.tryCall(getActivity(), numberString);
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberString, true);

        setNumberText("");
    }

    private void placeAudioCall(String number) {
        // For audio the preference result is not checked. The call is attempted, the number is
        // stored as the last number and the field is cleared.
        CallHelper.saveCallOutPreference(false);

        CallHelper.tryCall(getActivity(), number);
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);

        setNumberText("");
    }

    /**
     * Written and read on the main thread with the result of the current search. It is
     * reset to false at the start of each search.
     */
    boolean isZangiContact = false;

    /**
     * A true flag from the latest lookup answers ZANGI at once; otherwise
     * PhoneUtils.checkZangiUser delivers the status to the listener.
     */
    void resolveNumber(String number, PhoneUtils.ZangiCheckListener listener) {
        if (isZangiContact) {
            listener.onResult(PhoneUtils.ZangiCheckListener.ZangiStatus.ZANGI);
        } else {
            PhoneUtils.checkZangiUser(number, listener, getActivity());
        }
    }

    public void onOptionSelected(final int whichButton, final String number) {
        switch (whichButton) {
            case 0:
            case 1:
            case 2:
                // Audio, video and message all wait for the resolved status; only ZANGI continues,
                // and every other status ends with a toast or silently.
                resolveNumber(number, new PhoneUtils.ZangiCheckListener() {
                    @Override
                    public void onResult(PhoneUtils.ZangiCheckListener.ZangiStatus r) {
                        switch (r) {
                            case INVALID:
                                showToastResId(R.string.invalid_number);
                                return;
                            case NOT_CONNECTED:
                                showToastResId(R.string.not_connected_system_error);
                                return;
                            case NOT_ZANGI:
                                showToastResId(R.string.titel_not_zangi_number);
                                return;
                            case ZANGI:
                                break;
                            default:
                                return;
                        }

                        // whichButton is captured as final so the asynchronous result still knows
                        // which option was chosen.
                        switch (whichButton) {
                            case 0:
                                placeAudioCall(number);
                                break;
                            case 1:
                                placeVideoCall(number);
                                break;
                            case 2:
                                startConversation(number, number, null, false);
                                break;
                        }
                    }
                });
                return;
            // Position 3 is call-out when that feature is enabled; otherwise it is call-back.
            case 3:
                if (AppConstants.CALL_OUT_ENABLED) {
                    startCallFromField();
                } else {
                    startCallNow();
                }
                break;
            case 4:
                startCallNow();
                break;
        }
    }

    private void stopSearch() {
        // Interruption is only a request. The running lookup does not check it and still posts its
        // result, which is discarded when it is no longer the current lookup.
        if ( searchThread != null && ! searchThread.isInterrupted() )
            searchThread.interrupt();
    }

    public void searchContactName(final String number) {
        stopSearch();

        // Cleared before the new thread starts, so resolveNumber cannot use a true left over from
        // earlier text while this lookup runs.
        isZangiContact = false;

        // Runs off the UI thread because it queries contacts and the database. Only the final name
        // and flag cross back to the UI thread.
        searchThread = new Thread(new Runnable() {
            public void run() {
                final Thread self = Thread.currentThread();
                String name;
                boolean zangi = false;

                // Empty text gives an empty name and a false flag.
                if ( TextUtils.isEmpty(number) ) {
                    name = "";
                } else if (PhoneUtils.isDirectCallNumber(number)) {
                    name = getProfileName(number);

                    if (TextUtils.isEmpty(name)) {
                        ZangiContact contact = DialerFragment.getContactManager().findContactByNumber(number);
                        if ( contact == null )
                            contact = WispEngine.getInstance().getContactService().findContactByNumber(number);
                        if(contact != null) {
                            name = contact.getName();
                        } else {
                            name = "";
                        }
                    }
                } else {
                    // For other numbers, contacts come first and supply both the name and the
                    // Zangi flag; the profile name is the fallback when no contact is found.
                    ZangiContact contact = DialerFragment.getContactManager().findContactByNumber(number);
                    if (contact == null)
                        contact = WispEngine.getInstance().getContactService().findContactByNumber(number);
                    if (contact != null) {
                        name = contact.getName();
                        if (contact.isZangi()) {
                            zangi = true;
                        }
                    } else {
                        name = getProfileName(number);
                    }
                }
                final String finalName = name;
                final boolean finalZangi = zangi;
                // The post runs on the UI thread, where searchThread is also assigned, so the
                // comparison below sees the current lookup.
                nameTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result from a superseded lookup is dropped here; this is what makes
                        // stopSearch's interrupt harmless.
                        if (searchThread != self)
                            return;
                        isZangiContact = finalZangi;
                        nameTextView.setText(finalName);
                    }
                });
            }
        });

        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * Uses only the first profile that matches the number.
     */
    private String getProfileName(String number) {
        String res = "";
        List<Profile> profiles = getDatabaseManager().getProfilesByNumber(number);

        // A null or empty list leaves the result as an empty string.
        if(profiles != null && !profiles.isEmpty()) {
            Profile profile = profiles.get(0);
            res = ProfileService.getDisplayName(profile, "");
        }
        return res;
    }
}
