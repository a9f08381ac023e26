/*
 * Runs the PIN step of registration: it requests a verification code for the host's user ID, shows
 * a countdown, and accepts the code typed by the user or read automatically. A typed 4-character
 * code, or a code taken from an SMS broadcast, a call broadcast or the call log, goes to checkPin.
 * That method verifies the code alone and then calls submitPin, which verifies it again with the
 * stored password and moves the host to the next screen. currentPinState, kept by updatePinView,
 * decides which info text, timer and audio-PIN link are shown; countdown expiry switches to
 * offering an audio PIN. Receivers are registered in onCreate, dropped at the start of each check,
 * re-registered after a failed one and dropped in onDestroy.
 */
package com.zalrebex.wispapp.screens.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.VerifyCountDownTimer;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnterPinFragment extends BaseActionFragment {
    /**
     * Screen states read by updatePinView and startVerifyCountDown. PIN_SMS waits for an SMS code,
     * PIN_AUDIO_INFO offers the audio-PIN link, PIN_AUDIO_TIME waits for the audio call, and
     * PIN_LIMIT_REACHED hides all info. PIN_AUDIO_CALL redraws the waiting view and then requests
     * an audio PIN.
     */
    public enum PinState {
        PIN_SMS,
        PIN_AUDIO_INFO,
        PIN_LIMIT_REACHED,
        PIN_AUDIO_TIME,
        PIN_AUDIO_CALL
    }

    private static final String TAG = EnterPinFragment.class.getCanonicalName();

    /**
     * A null receiver or timer means it is not registered or running. The register and start
     * methods check for null, so repeated calls never create a second instance.
     */
    private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver smsReceiver = null;
    private CountDownTimer readPhoneNumberTimer = null;

    /**
     * 90 * 1000 = 90000 ms. This is the SMS countdown length and the base from which the call-log
     * age window is computed.
     */
    private final long verifyTimeoutMs = 90 * 1000L;
    /**
     * Remaining time of the call-log polling timer, updated on every tick. A restart resumes from
     * this value instead of a full 90 s; a poll stopped at 60000 ms restarts counting down from
     * 60000.
     */
    private long lastReadTimerTick = verifyTimeoutMs;
    /**
     * The call-log polling timer ticks every 5000 ms.
     */
    private int readPhoneTimerInterval = 5 * 1000; // 5 sec.
    /**
     * Codes the server answered and rejected. Call-log polling skips them so the same caller
     * number is not submitted again on every tick.
     */
    private List<String> checkedPins = new ArrayList<String>();

    private TextView infoText;
    private TextView timerText;

    private EditText pinCodeEditText;
    private TextView audioPinTextView;
    private CountDownTimer verifyCountDownTimer;
    private PinState currentPinState = PinState.PIN_SMS;
    /**
     * The display strings from here down are built in onCreateView, rebuilt in
     * onConfigurationChanged, and read by updatePinView.
     */
    private String sentPinInfoText;
    private String sentPinInfoWithoutChangePhoneText;
    private String sentPinSpannablePart;
    private String pinWaitingSmsText;
    private String audioPinInfoText;
    private String audioPinInfoWithoutChangePhoneText;
    private String pinWaitingText;
    /**
     * A check fires only when the length is exactly 4, as a manual entry: dialogs are shown and
     * the auto flags are false. Reaching 4 characters again after editing fires another check.
     */
    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 4) {
                checkPin(s.toString(), true, false, false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    /**
     * The clickable part of the info text sends the host back to the user-ID screen. Its underline
     * is removed when drawn.
     */
    ClickableSpan changeNumberSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Logger.info(TAG, "REGISTRATION spanCallback onClick()");
            getRegistrationActivity().goBackTo(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    };

    public EnterPinFragment() {
    }

    public RegistrationHost getRegistrationActivity() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_pin, container, false);

        getRegistrationActivity().setTitle(R.string.title_enter_pin);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(true);

        // Each template that carries a placeholder is filled with the host's user ID once here.
        sentPinInfoText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code), getRegistrationActivity().getUserID());
        sentPinInfoWithoutChangePhoneText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code_without_change_phone), getRegistrationActivity().getUserID());
        sentPinSpannablePart = ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code_spannable_part);
        pinWaitingSmsText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info_sms);
        audioPinInfoText = String.format(getResources().getString(R.string.audio_pin_info_text),getRegistrationActivity().getUserID());
        audioPinInfoWithoutChangePhoneText = String.format(getResources().getString(R.string.audio_pin_info_text_without_change_phone),getRegistrationActivity().getUserID());
        pinWaitingText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info);
        
        pinCodeEditText = (EditText) view.findViewById(R.id.pin_code);
        pinCodeEditText.addTextChangedListener(pinTextWatcher);
        // Letter spacing exists only from API 21 (Lollipop), so older devices get the resource
        // hint instead of the dash hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            pinCodeEditText.setLetterSpacing(0.50f);
            pinCodeEditText.setHint("----");
        } else {
            pinCodeEditText.setHint(R.string.audio_pin_hint);
        }
        infoText = (TextView) view.findViewById(R.id.info_text);
        timerText = (TextView) view.findViewById(R.id.timer_text);
        audioPinTextView = (TextView) view.findViewById(R.id.get_audio_pin_text_view);
        // The audio-PIN link first asks for confirmation. OK requests an audio PIN with a progress
        // dialog, and cancel has no listener.
        audioPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener callListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPin(PinState.PIN_AUDIO_TIME, true);
                    }
                };
                String msg = String.format(getResources().getString(R.string.audio_pin_alert_dialog_message),getRegistrationActivity().getUserID());
                DialogUtils.showTitledTwoButtonDialog(getActivity(), R.string.verify_number_txt,
                        msg, R.string.ok, R.string.cancel, callListener, null, false);
            }
        });

        // For an existing user an SMS PIN is requested at once without a progress dialog. A new
        // user only gets the SMS countdown, with no request sent from this screen.
        if(!getRegistrationActivity().isNewUser()) {
            requestPin(PinState.PIN_SMS, false);
        } else {
            startVerifyCountDown(PinState.PIN_SMS);
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getRegistrationActivity().setTitle(R.string.title_enter_pin);

        pinCodeEditText.setHint(getString(R.string.audio_pin_hint));
        audioPinTextView.setText(getString(R.string.verify_number_txt));
        sentPinInfoText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code), getRegistrationActivity().getUserID());
        sentPinInfoWithoutChangePhoneText = String.format(ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code_without_change_phone), getRegistrationActivity().getUserID());
        sentPinSpannablePart = ZangiApplication.getInstance().getResources().getString(R.string.info_sent_pin_code_spannable_part);
        pinWaitingSmsText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info_sms);
        audioPinInfoText = String.format(getResources().getString(R.string.audio_pin_info_text),getRegistrationActivity().getUserID());
        audioPinInfoWithoutChangePhoneText = String.format(getResources().getString(R.string.audio_pin_info_text_without_change_phone),getRegistrationActivity().getUserID());
        pinWaitingText = ZangiApplication.getInstance().getResources().getString(R.string.pin_code_waiting_info);

        // Redraws the current state with a zero time, so the timer line reads 00:00. In the
        // PIN_AUDIO_CALL state this also sends a new audio-PIN request.
        updatePinView(currentPinState, 0L);
    }

    private void updatePinView(PinState state, long time) {
        currentPinState = state;
        // Minutes are time / 60000 and seconds are time / 1000 % 60, so 90000 gives "01:30" and
        // 20000 gives "00:20".
        String timer = String.format("%02d:%02d", time / 60000, time / 1000 % 60);
        switch (state) {
            case PIN_SMS:
                // In manual-password mode the text is plain, without the change-number link.
                if(getRegistrationActivity().isPasswordManuallyMode()) {
                    infoText.setText(sentPinInfoWithoutChangePhoneText);
                } else {
                    UiUtils.setClickableSubstring(infoText, sentPinInfoText, sentPinSpannablePart, changeNumberSpan);
                }
                timerText.setText(String.format(pinWaitingSmsText, timer));
                infoText.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.VISIBLE);
                audioPinTextView.setVisibility(View.GONE);
                break;
            case PIN_AUDIO_INFO:
                if(getRegistrationActivity().isPasswordManuallyMode()) {
                    infoText.setText(audioPinInfoWithoutChangePhoneText);
                } else {
                    UiUtils.setClickableSubstring(infoText, audioPinInfoText, sentPinSpannablePart, changeNumberSpan);
                }
                timerText.setText("");
                infoText.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                audioPinTextView.setVisibility(View.VISIBLE);
                break;
            case PIN_AUDIO_TIME:
                timerText.setText(String.format(pinWaitingText, timer));
                infoText.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                audioPinTextView.setVisibility(View.GONE);
                break;
            case PIN_AUDIO_CALL:
                timerText.setText(String.format(pinWaitingText, timer));
                infoText.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                // This state leaves the audio link's visibility unchanged. The request's OK result
                // restarts the countdown in PIN_AUDIO_TIME.
                requestPin(PinState.PIN_AUDIO_TIME, true);
                break;
            case PIN_LIMIT_REACHED:
                infoText.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
                audioPinTextView.setVisibility(View.GONE);
                break;
        }

        Logger.info(TAG , "TIMER_TEXT = " + timerText.getText().toString());
    }

    private void requestPin(final PinState state, final boolean showProgress) {
        // Every state except PIN_SMS asks for a voice call instead of an SMS. The device's
        // language code is sent with the request.
        final boolean call = state != PinState.PIN_SMS;
        ServiceResultCallback callback = new ServiceResultCallback() {
            @Override
            public Object onPreExecute() {
                // The audio link stays disabled while a request is in flight and is re-enabled in
                // onPostExecute.
                audioPinTextView.setEnabled(false);
                String text = "";
                // Fragment.getResources throws IllegalStateException when the fragment is
                // detached. In that case the progress dialog shows an empty message.
                try {
                    text = getResources().getString(R.string.progress_text_get_verify);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                if (showProgress) {
                    ProgressDialogHelper.showProgress(getActivity(), "", text, true);
                }
                // Any running countdown stops before the request. A new one starts only after an
                // OK result.
                cancelVerifyCountDown();
                Logger.info(TAG, "REGISTRATION getVerify() onPreExecute");
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                Logger.info(TAG, "REGISTRATION getVerify() onPostExecute");
                audioPinTextView.setEnabled(true);
                if (showProgress) {
                    ProgressDialogHelper.dismissProgress();
                }
                // A null result is treated as no connection, and its try-again button repeats the
                // same request with progress shown. A non-OK result whose message matches "daily
                // limit reached", ignoring case, hides the info and shows the limit dialog.
                if (result != null) {
                    if (result.isOk()) {
                        startVerifyCountDown(state);
                    } else if ("daily limit reached".equalsIgnoreCase(result.getMessage())){
                        updatePinView(PinState.PIN_LIMIT_REACHED, 0L);
                        DialogUtils.showConfirmDialog(getActivity(), R.string.audio_pin_limit_title,
                                R.string.audio_pin_limit_message, R.string.close, null, false);
                    }
                } else {
                    DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPin(state, true);
                        }
                    };
                    DialogUtils.showConfirmDialog(getActivity(), R.string.titel_zangi,
                            R.string.not_connected, R.string.button_try_again, tryAgainListener, true);
                }
                return null;
            }
        };
        String phone = getRegistrationActivity().getUserID();
        getAuthService().requestVerification(phone, Locale.getDefault().getLanguage(), call, callback);
    }

    /**
     * Auto-read sources are stopped first, so no receiver or poll can start a second check while
     * this one runs. This call verifies the code alone, and a pass leads to submitPin.
     */
    private void checkPin(String pin, final boolean showToasts,
                          final boolean isAutoPin, final boolean isAutoAudio) {
        unregisterReceivers();
        final String code = pin;
        Logger.info(TAG, "Checking pin isAutoPin " + isAutoPin + " isAutoAudio " + isAutoAudio);
        String userId = getRegistrationActivity().getUserID();
        getAuthService().verify(userId, pin, isAutoAudio, new ServiceResultCallback() {
            @Override
            public Object onPreExecute() {
                pinCodeEditText.setEnabled(false);
                String text = "";
                try {
                    text = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.showProgress(getActivity(), "", text, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                pinCodeEditText.setEnabled(true);
                ProgressDialogHelper.dismissProgress();
                if (result != null) {
                    if (result.isOk()) {
                        // An OK result can still carry the exact invalid-code message, which
                        // counts as a rejection. It shows a dialog only for typed codes.
                        if(result.getMessage() != null) {
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                if (showToasts) {
                                    DialogUtils.showConfirmDialog(getActivity(), R.string.verification_failed_title,
                                            R.string.verification_failed_message, R.string.button_try_again, null, true);
                                }
                            } else {
                                submitPin(code, isAutoPin, isAutoAudio);
                            }
                        } else {
                            submitPin(code, isAutoPin, isAutoAudio);
                        }
                    } else {
                        if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid") && showToasts) {
                            DialogUtils.showConfirmDialog(getActivity(), R.string.verification_failed_title,
                                    R.string.verification_failed_message,
                                    R.string.button_try_again, null, true);
                        }
                    }
                } else {
                    showToastResId(R.string.not_connected_server_error);
                }
                // After a null or non-OK result, auto-reading is armed again. The code goes into
                // checkedPins only when the server actually answered, so a network failure lets
                // the same code be retried.
                if (result == null || (result != null && !result.isOk())) {
                    if (result != null) {
                        checkedPins.add(code);
                    }
                    registerReceivers();
                }
                return null;
            }
        });
    }

    /**
     * Sends the code again together with the host's stored password. Unlike checkPin, it shows the
     * failure dialog whether the code was typed or read automatically.
     */
    private void submitPin(String verify, final boolean isAutoPin, final boolean isAutoAudio) {
        String userId = getRegistrationActivity().getUserID();
        String passwordLocal = getRegistrationActivity().getPassword();
        getAuthService().verify(userId, passwordLocal,  verify, isAutoAudio, new ServiceResultCallback() {
            @Override
            public Object onPreExecute() {
                String text = "";
                try {
                    text = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.showProgress(getActivity(), "", text, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                ProgressDialogHelper.dismissProgress();
                if (result != null) {
                    if (result.isOk()) {
                        if(result.getMessage() != null) {
                            if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                DialogUtils.showConfirmDialog(getActivity(), R.string.verification_failed_title,
                                        R.string.verification_failed_message,
                                        R.string.button_try_again, null, true);
                            } else {
                                // The host records whether the code came from auto-reading. The
                                // auto-success screen is used only for an auto-read code outside
                                // manual-password mode.
                                getRegistrationActivity().setIsAutoPinSuccessful(isAutoPin);
                                if (isAutoPin && !getRegistrationActivity().isPasswordManuallyMode()) {
                                    getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                                } else {
                                    getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                                }
                            }
                        } else {
                            getRegistrationActivity().setIsAutoPinSuccessful(isAutoPin);
                            if (isAutoPin && !getRegistrationActivity().isPasswordManuallyMode()) {
                                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                            } else {
                                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                            }
                        }
                    } else {
                        if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid")) {
                            DialogUtils.showConfirmDialog(getActivity(), R.string.verification_failed_title,
                                    R.string.verification_failed_message,
                                    R.string.button_try_again, null, true);
                        }
                    }
                } else {
                   showToastResId(R.string.not_connected_server_error);
                }
                // As in checkPin, a null or non-OK result re-registers the auto-read sources.
                if (result == null || (result != null && !result.isOk())) {
                    registerReceivers();
                }
                return null;
            }
        });
    }

    /**
     * An SMS wait lasts 90000 ms with the SMS format, and an audio wait lasts 20000 ms with the
     * generic format. Any other state keeps 20000 ms and an empty format.
     */
    private void startVerifyCountDown(PinState state) {
        long totalCountTime = 20000L;
        String timerText = "";
        cancelVerifyCountDown();
        switch (state){
            case PIN_SMS:
                totalCountTime = verifyTimeoutMs;
                timerText = pinWaitingSmsText;
                break;
            case PIN_AUDIO_TIME:
                totalCountTime = 20000L;
                timerText = pinWaitingText;
                break;
            case PIN_AUDIO_CALL:
                totalCountTime = 20000L;
                timerText = pinWaitingText;
                break;
        }
        // The view is drawn first with the full time, for example "01:30" for SMS, before the
        // ticking timer takes over.
        updatePinView(state, totalCountTime);
        // The local timerText is the format string and shadows the field. this.timerText is the
        // TextView handed to the timer, which ticks every 1000 ms.
        verifyCountDownTimer = new VerifyCountDownTimer(state, totalCountTime, 1000L, this.timerText, timerText){
            @Override
            public void onTimeUp(final Object data) {
                cancel();
                if (data instanceof PinState) {
                    // Expiry after the fragment has left its activity does nothing.
                    if (getRegistrationActivity() == null) {
                        return;
                    }
                    switch ((PinState) data) {
                        case PIN_SMS:
                            // Every expiry state listed here ends in PIN_AUDIO_INFO, which shows
                            // the audio-PIN link.
                            updatePinView(PinState.PIN_AUDIO_INFO, 0L);
                            break;
                        case PIN_AUDIO_INFO:
                        case PIN_AUDIO_TIME:
                        case PIN_AUDIO_CALL:
                            updatePinView(PinState.PIN_AUDIO_INFO, 0L);
                            break;
                    }
                }
                Logger.info(TAG, "REGISTRATION verifyCountDownTimer finalDialog()");
            }
        };
        verifyCountDownTimer.start();

        showKeyboard(pinCodeEditText);
    }

    private void cancelVerifyCountDown() {
        if (verifyCountDownTimer != null) {
            verifyCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered before any view exists. They stay registered until a check
        // starts or onDestroy unregisters them.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    private void registerReceivers() {
        // When AppConstants.AUTO_READ_PIN is false, all three auto-read sources stay off.
        if(AppConstants.AUTO_READ_PIN) {
            registerCallReceiver();
            registerSmsReceiver();
            startReadPhoneNumberTimer();
        }
    }

    private void unregisterReceivers() {
        if(AppConstants.AUTO_READ_PIN) {
            unregisterCallReceiver();
            unregisterSmsReceiver();
            stopReadPhoneNumberTimer();
        }
    }

    private synchronized void registerCallReceiver() {
        if (callReceiver == null) {
            callReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast carries a phone number that is used as the code. Only values
                    // longer than 4 characters are checked, silently and marked as auto and audio.
                    String pin = intent.getStringExtra("com.zalrebex.wispapp.PHONE_NUMBER_FOR_LOGIN");
                    Logger.info("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== " + pin);
                    if (pin != null && pin.length() > 4) {
                         checkPin(pin, false, true, true);
                    }
                }
            };
            getActivity().registerReceiver(callReceiver, new IntentFilter("com.zalrebex.wispapp.CALLING_PHONE_NUMBER_FOR_LOGIN"));
            Logger.info(TAG, "CALL Receiver registered");
        }
    }

    private synchronized void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String message = intent.getStringExtra("com.zalrebex.wispapp.generic_sms_text");
                    if (message != null) {
                        // The code is the trimmed text after the first colon, so "Code: 1234"
                        // gives "1234". A message with no colon, or one that ends with a colon, is
                        // ignored.
                        if(message.toLowerCase().contains(":") && !message.endsWith(":")) {
                            String pin = message.substring(message.indexOf(":") + 1);
                            pin = pin.trim();
                            checkPin(pin, false, true, false);
                        }
                    }
                }
            };
            getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.wispapp.generic_sms_receiver"));
            Logger.info(TAG, "SMS Receiver registered");
        }
    }

    private synchronized void unregisterCallReceiver() {
        if (callReceiver != null) {
            getActivity().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
    }

    private synchronized void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private synchronized void startReadPhoneNumberTimer() {
        if (readPhoneNumberTimer == null) {
            // On each 5 s tick the newest call-log entry is read, with an age limit of
            // verifyTimeoutMs - millisUntilFinished. A tick at 60000 ms remaining accepts a call
            // from the last 30000 ms, and the first tick right after start accepts almost none.
            readPhoneNumberTimer = new CountDownTimer(lastReadTimerTick, readPhoneTimerInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.info(TAG, "Read phone number timer tick " + millisUntilFinished / 1000);
                    lastReadTimerTick = millisUntilFinished;
                    if (this == null) {
                        return;
                    }

                    String pin = readLastCallNumber(getContext(), verifyTimeoutMs - millisUntilFinished);
                    // A number is checked only if it has not been rejected before. That check
                    // unregisters the receivers and stops this timer, while lastReadTimerTick
                    // keeps the time left.
                    if (pin != null && !checkedPins.contains(pin)) {
                         checkPin(pin, false, true, true);
                    }
                }

                @Override
                public void onFinish() {
                    Logger.info(TAG, "Read phone number timer Finish");
                }
            }.start();
        }
    }

    private synchronized void stopReadPhoneNumberTimer() {
        if (readPhoneNumberTimer != null) {
            readPhoneNumberTimer.cancel();
            // Clearing the field lets the next start create a fresh timer from lastReadTimerTick.
            readPhoneNumberTimer = null;
        }
    }

    // Returns the number of the latest non-outgoing call if it is not older than timerTick ms, else null.
    private static String readLastCallNumber(Context activity, long timerTick) {
        String number = null;
        try {
            String [] projection = new String [] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE };
            // LIMIT 1 is appended to the default sort order, so the loop sees at most the single
            // newest entry.
            Cursor managedCursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");
            int numberColumnIndex = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int typeColumnIndex = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int dateColumnIndex = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            while (managedCursor.moveToNext()) {
                number = managedCursor.getString(numberColumnIndex);
                String callTypeStr = managedCursor.getString(typeColumnIndex);
                String lastCallDate = managedCursor.getString(dateColumnIndex);
                int callType = Integer.parseInt(callTypeStr);

                // Outgoing calls are not accepted as codes, so the result stays null.
                if (callType == CallLog.Calls.OUTGOING_TYPE) {
                    number = null;
                    continue;
                }
                // The entry's age is now minus its date. For example, a call 10000 ms old passes
                // when timerTick is 30000, and one 40000 ms old is dropped.
                Long delta = System.currentTimeMillis() - Long.valueOf(lastCallDate);
                Logger.info(TAG, "Read phone number last number delta " + delta + " timerDue " + timerTick);
                if (delta > timerTick) {
                    number = null;
                    continue;
                }
            }
            managedCursor.close();
        } catch (SecurityException se) {
            Logger.error(TAG, se.getMessage());
            number = null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            number = null;
        }
        return number;
    }
}
