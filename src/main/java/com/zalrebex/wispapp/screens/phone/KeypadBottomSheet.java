/*
 * Shows an in-call dial pad in a bottom sheet. Each digit, star or hash key inserts its character
 * at the cursor of a read-only number field and, when a call session is active, also passes it to
 * that session. A hang-up button uses a listener supplied by the owner, and a close area dismisses
 * the sheet.
 */
package com.zalrebex.wispapp.screens.phone;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.ViewUtils;
import com.zalrebex.zangi.core.signal.AvSession;

public class KeypadBottomSheet extends BottomSheetDialogFragment {


    private EditText numberField;
    private RelativeLayout closeButtonLayout;


    private View.OnClickListener hangUpListener;

    /**
     * Must be called before the view is created, because onCreateView hands the stored listener to
     * the button at that point; later calls don't reach the button.
     */
    public void setHangUpListener(View.OnClickListener listener) {
        this.hangUpListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);
        numberField = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        // With both focus flags off the field cannot take focus, so its text changes only through
        // the key handlers.
        numberField.setFocusable(false);
        numberField.setFocusableInTouchMode(false);
        closeButtonLayout = (RelativeLayout) rootView.findViewById(R.id.close_button_layout);
        // The click listener reads an integer from each view's tag and maps 10 and 11 to star and
        // hash, matching the numbers given here for those two keys.
        ViewUtils.bindClickTagById(rootView, R.id.button0, "0", "+", 0, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button1, "1", "", 1, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button2, "2", "ABC", 2, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button3, "3", "DEF", 3, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button4, "4", "GHI", 4, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button5, "5", "JKL", 5, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button6, "6", "MNO", 6, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button7, "7", "PQRS", 7, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button8, "8", "TUV", 8, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button9, "9", "WXYZ", 9, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button_shape, "#", "", 11, keyClickListener);
        ViewUtils.bindClickTagById(rootView, R.id.button_star, "*", "", 10, keyClickListener);

        ImageView hangUpBtn = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        hangUpBtn.setOnClickListener(hangUpListener);

        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeypadBottomSheet.this.dismiss();
            }
        });

        return rootView;
    }

    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tag that isn't an integer string throws NumberFormatException here.
            int number = Integer.parseInt(v.getTag().toString());
            String value;
            // Tags 10 and 11 stand for the star and hash keys
            if (number == 10) {
                value = "*";
            } else if (number == 11) {
                value = "#";
            } else {
                value = Integer.toString(number);

            }
            appendDigit(value);
            // The character always shows in the field; it goes to the session only when one is
            // active.
            if (AvSession.getActiveSession() != null) {
                AvSession.getActiveSession().handleDigits(value);
            }
        }
    };

    private void appendDigit(String value) {
        int start = numberField.getSelectionStart();
        StringBuilder s = new StringBuilder(numberField.getText().toString());
        // Characters are accepted only while the field holds fewer than 15, so it tops out at 15
        // and further presses are dropped.
        if (numberField.length() < 15) {
            // Example: text 123 with the cursor at 1 and key 9 gives 1923, with the cursor moved
            // to 2, just after the new digit.
            s.insert(start, value);
            numberField.setText(s.toString());
            numberField.setSelection(start + 1);
        }
    }

}
