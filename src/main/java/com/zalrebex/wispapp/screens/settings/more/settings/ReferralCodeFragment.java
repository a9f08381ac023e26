/*
 * Lets the user enter and submit a referral code, and remove it when a constant allows that. The
 * stored setting decides the starting state. With a saved code, the field is locked, the done
 * button is hidden and, if removal is allowed, the delete view is shown. Without one, the field is
 * editable and the done button is shown. Both actions check connectivity first, then send the code
 * to the server on the shared executor; removal sends an empty string. They change the stored
 * setting only on an OK reply.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;

import java.io.IOException;

public class ReferralCodeFragment extends BaseActionFragment {
    private EditText codeField;
    private View progressView;
    private ImageView doneButton;
    private final String TAG = ReferralCodeFragment.class.getCanonicalName();
    private TextView referralCodeView;
    /**
     * Read from the constant when the fragment is constructed. When it is false, the delete view
     * is never made visible.
     */
    private final boolean deleteAllowed = AppConstants.REFERRAL_DELETE_ENABLED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.referral_code_fragment, container, false);
        codeField = (EditText) root.findViewById(R.id.code_place_holder);
        progressView = root.findViewById(R.id.progress_layout);
        doneButton = (ImageView) root.findViewById(R.id.done_button);
        TextView deleteView = (TextView) root.findViewById(R.id.delete_view);
        referralCodeView = (TextView) root.findViewById(R.id.referral_code_text_view);

        String referralCode = getDatabaseManager().getStringSetting(AppConstants.REFERRAL_CODE, "");

        if (referralCode.length() > 0) {
            codeField.setText(referralCode);
            codeField.setEnabled(false);
            doneButton.setVisibility(View.GONE);
            if (deleteAllowed) {
                deleteView.setVisibility(View.VISIBLE);
                // The locked field gets black text and the width of the default display in pixels.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                codeField.setTextColor(getResources().getColor(R.color.color_black));
                codeField.setWidth(width);
            } else {
                deleteView.setVisibility(View.GONE);
            }
        } else {
            codeField.setEnabled(true);
            deleteView.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            // With no saved code, the label shows the same text that the too-short check later
            // shows as a toast.
            referralCodeView.setText(R.string.settings_referral_incorrect_alert_text);
        }

        doneButton.setOnClickListener(doneListener);
        deleteView.setOnClickListener(deleteListener);

        return root;
    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the delete view, which is hidden after a successful removal.
            deleteCode(v, progressView);
        }
    };

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String code = codeField.getText().toString();
            // The raw field text is sent, with no trimming.
            submitCode(code, progressView);
        }
    };

    private void submitCode(final String code, final View progress) {
        // Progress is shown before any check, and each failing check hides it again.
        progress.setVisibility(View.VISIBLE);
        if (WispEngine.getInstance().getNetworkService().isOnline()) {
            // Codes of five characters or fewer are rejected without a request: "abcde" is refused
            // and "abcdef" is sent.
            if (code.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<String>>() {
                    protected ServiceResult<String> doInBackground(Void... params) {

                        ServiceResult<String> addReseller = null;
                        try {
                            addReseller = HttpServiceClient.getInstance().addReseller(code, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return addReseller;
                    };

                    protected void onPostExecute(ServiceResult<String> addReseller) {
                        super.onPostExecute(addReseller);
                        progress.setVisibility(View.GONE);
                        if (addReseller != null) {
                            if (addReseller.isOk()) {
                                // The code is saved before the isAdded check, so it is stored even
                                // if the user has left the screen.
                                getDatabaseManager().setSetting(AppConstants.REFERRAL_CODE, code);
                                // A screen left while the request ran has no resources to show the text with.
                                if (!isAdded()) return;
                                goBack();
                                String template = getResources().getString(R.string.settings_referral_success_alert_text);
                               // The server reply body is inserted into the success template as
                               // its format argument.
                               String message = String.format(template, addReseller.getBody());
                               showToast(message);
                            } else {
                                // In submitCode, a non-OK reply and a null result show the same
                                // server error text.
                                showToastResId(R.string.settings_referral_incorrect_server_alert_text);
                            }
                        } else {
                            showToastResId(R.string.settings_referral_incorrect_server_alert_text);
                        }
                    };
                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
            } else {
                progress.setVisibility(View.GONE);
                showToastResId(R.string.settings_referral_incorrect_alert_text);
            }
        } else {
            progress.setVisibility(View.GONE);
            showToastResId(R.string.settings_referral_nointernet_alert_text);
        }
    }

    // Removing the code is done by sending an empty one
    private void deleteCode(final View v, final View progress) {
        // Unlike submitCode, this shows progress only after the online check passes.
        if (WispEngine.getInstance().getNetworkService().isOnline()) {
            progress.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, ServiceResult<String>>() {
                protected ServiceResult<String> doInBackground(Void... params) {

                    ServiceResult<String> addReseller = null;
                    try {
                        addReseller = HttpServiceClient.getInstance().addReseller("", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return addReseller;
                };

                protected void onPostExecute(ServiceResult<String> addReseller) {
                    super.onPostExecute(addReseller);
                    progress.setVisibility(View.GONE);
                    if (addReseller != null) {
                        if (addReseller.isOk()) {
                            // Puts the screen back into the no-code state that onCreateView sets
                            // up: empty editable field, done button visible, delete view hidden.
                            getDatabaseManager().setSetting(AppConstants.REFERRAL_CODE, "");
                            codeField.setEnabled(true);
                            codeField.setText("");
                            v.setVisibility(View.GONE);
                            doneButton.setVisibility(View.VISIBLE);
                            referralCodeView.setText(R.string.settings_referral_incorrect_alert_text);
                            showToastResId(R.string.settings_referral_success_alert_title);
                        } else {
                            // A non-OK reply shows the no-internet title, while a null result
                            // shows the server error text.
                            showToastResId(R.string.settings_referral_nointernet_alert_title);
                        }
                    } else {
                        showToastResId(R.string.settings_referral_incorrect_server_alert_text);
                    }
                };
            }.executeOnExecutor(ZangiApplication.getMainExecutorService());
        }  else {
            progress.setVisibility(View.GONE);
            showToastResId(R.string.settings_referral_nointernet_alert_text);
        }
    }
}
