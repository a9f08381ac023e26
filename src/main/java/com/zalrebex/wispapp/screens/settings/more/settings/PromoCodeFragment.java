/*
 * Lets the user type a promo code and submit it with the Done menu item. Done is hidden when the
 * menu is created and revealed by the first text change. Submitting shows a progress layout,
 * checks the network and the code length, then calls chargeCard in the background. The result
 * decides which toast is shown and whether the screen goes back.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.audio.HttpServiceClient;

import java.io.IOException;

public class PromoCodeFragment extends BaseActionFragment {

    private final String TAG = PromoCodeFragment.class.getCanonicalName();

    private EditText codeEditText;
    private View progressLayout;
    /**
     * The Done item is stored so the TextWatcher can reveal it. It stays null until the menu is
     * created, hence the null check in afterTextChanged.
     */
    private MenuItem doneMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.promo_code_fragment_menu, menu);
        // Done starts hidden, so submission is possible only after the code field has changed.
        doneMenuItem = menu.findItem(R.id.done_button).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.done_button:
                    // Done is made visible again while the submission runs.
                    item.setVisible(true);
                    submitPromoCode();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_code_fragment, container, false);
        // Without setHasOptionsMenu, onCreateOptionsMenu would not be called and Done would never
        // exist.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AbstractZangiActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.promo_code_fragment_title);
        }
        progressLayout = view.findViewById(R.id.progress_layout);
        codeEditText = (EditText) view.findViewById(R.id.code_place_holder);
        codeEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Any edit, even one that clears the field, reveals Done; nothing here hides it
                // again.
                if (doneMenuItem != null && !doneMenuItem.isVisible()) {
                    doneMenuItem.setVisible(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        return view;
    }

    private void submitPromoCode(){
        // The progress layout is shown first and hidden again on every outcome path below.
        progressLayout.setVisibility(View.VISIBLE);
        final String code = codeEditText.getText().toString();
        if (WispEngine.getInstance().getNetworkService().isOnline()) {
            // Codes of five characters or fewer are rejected locally. "ABCDE" gets the
            // incorrect-code toast with no request, while "ABCDEF" is sent.
            if (code.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
                    @Override
                    protected ServiceResult<Boolean> doInBackground(Void... params) {
                        ServiceResult<Boolean> result = null;
                        try {
                            // An IOException leaves the result null, which onPostExecute reports
                            // with the same no-internet toast used when offline.
                            result = HttpServiceClient.getInstance().chargeCard(code, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<Boolean> result) {
                        super.onPostExecute(result);
                        // On the UI thread: an ok result goes back and then shows the success
                        // toast, a not-ok result shows the incorrect-code toast, and a null result
                        // shows the no-internet toast.
                        progressLayout.setVisibility(View.GONE);
                        if (result != null) {
                            if (result.isOk()) {
                                goBack();
                                showToastResId(R.string.settings_promo_code_success_alert_title);
                            } else {
                                showToastResId(R.string.settings_promo_code_incorrect_server_alert_text);
                            }
                        } else {
                            showToastResId(R.string.settings_referral_nointernet_alert_text);
                        }
                    }
                }.executeOnExecutor(ZangiApplication.getMainExecutorService());
            } else {
                progressLayout.setVisibility(View.GONE);
                showToastResId(R.string.settings_promo_code_incorrect_server_alert_text);
            }
        } else {
            progressLayout.setVisibility(View.GONE);
            showToastResId(R.string.settings_referral_nointernet_alert_text);
        }
    }
}
