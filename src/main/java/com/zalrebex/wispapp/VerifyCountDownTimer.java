/*
 * Counts down on a TextView as minutes and seconds, optionally inserted into a format string. At
 * the end it shows "00:00" and hands the stored argument to the subclass's onTimeUp.
 */
package com.zalrebex.wispapp;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Logger;

public abstract class VerifyCountDownTimer extends CountDownTimer {
    private String format;
    private TextView textView;
    /**
     * Stored only so it can be handed to onTimeUp when the countdown ends.
     */
    private Object finishArg;

    public VerifyCountDownTimer(Object finishArg, long millisInFuture, long countDownInterval,
                                TextView textView, String format) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        this.format = format;
        this.finishArg = finishArg;
    }

    @Override
    public void onFinish() {
        // Set explicitly because CountDownTimer's last onTick usually reports some time still
        // left.
        String timer = "00:00";
        // A non-null format needs one string placeholder for the time, e.g. "Resend in %s" gives
        // "Resend in 00:00".
        if (format == null)
            textView.setText(timer);
        else
            textView.setText(String.format(format, timer));
        Logger.debug("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + textView.getText().toString());
        onTimeUp(finishArg);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Minutes and seconds, so 75000 ms left reads "01:15".
        String timer = String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60);
        if (format == null)
            textView.setText(timer);
        else
            textView.setText(String.format(format, timer));
        Logger.debug("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = "
                + textView.getText().toString());
        Logger.debug("ZangiCountDownTimerVerifyPage",
                "TIMER_TEXT = millisUntilFinished / 1000 = "
                        + (millisUntilFinished / 1000));
    }

    public abstract void onTimeUp(Object finishArg);
}
