/*
 * Lets the user buy one of three fixed credit amounts with a card typed into a CardInputWidget.
 * onCreate turns the displayed price from the "credit" intent extra into amountCents. The widget
 * callbacks keep the pay button enabled only while a card passes card.validateCard() and an amount is set.
 * Each onResume fetches the publishable key in the background. A pay click hands the card and that
 * key to Stripe.createToken, whose success callback posts token.getId() and amountCents to the payment service, and
 * a good reply closes the screen. onPause cancels the key fetch, and onDestroy cancels both
 * background tasks.
 */
package com.zalrebex.wispapp.stripe;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.RatesFragmentActivity;
import com.zalrebex.wispapp.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.AboutCreditScreen;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.Locale;

public class StripeCreditActivity extends AppModeNotifierActivity {

    private static String TAG = StripeCreditActivity.class.getCanonicalName();

    private final Integer tempid = 18766;
    private RelativeLayout progressBar;

    /**
     * Null until checkPublishKey's task succeeds; the pay click refuses to continue while it is
     * empty, and every onResume fetches it again and overwrites it.
     */
    private String publishKey = null;
    private Button payButton;
    /**
     * Charged amount in cents, set once in onCreate; it stays 0 for any price the switch does not
     * know, which keeps the pay button disabled.
     */
    private long amountCents = 0;

    /**
     * Kept so they can be cancelled on pause or destroy; starting a new task replaces the
     * reference.
     */
    private AsyncTask checkKeyTask = null;
    private AsyncTask makePaymentTask = null;
    private TextView totalText;

    LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    private ScrollView stripeScroll;
    private static double balancePrice = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation; onPause plays the reverse pair on exit.
        overridePendingTransition(R.anim.right_in_short, R.anim.fade_out_short);

        setContentView(R.layout.stripe_credit_activity);

        // On API 21 and up the separate shadow view is hidden, if the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View actionbarshadow = findViewById(R.id.toolbar_shadow);
            if (actionbarshadow != null) {
                actionbarshadow.setVisibility(View.GONE);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.stripe_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String amount = getIntent().getStringExtra("credit");
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        payButton = (Button) findViewById(R.id.pay_credit_button);
        stripeScroll = (ScrollView) findViewById(R.id.stripe_scroll);
        totalText = (TextView) findViewById(R.id.total_pay_text);
        // Starts disabled; only checkCardAndAmountIsValid turns it on.
        payButton.setEnabled(false);

        ciW = (CardInputWidget) findViewById(R.id.card_input_widget);
        // Every callback except the one taking a field name re-runs validation, so the button
        // follows the card as it is edited.
        ciW.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String fieldName) {

            }

            @Override
            public void onCardComplete() {
                checkCardAndAmountIsValid();
            }

            @Override
            public void onExpirationComplete() {
                checkCardAndAmountIsValid();
            }

            @Override
            public void onCvcComplete() {
                checkCardAndAmountIsValid();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ciW == null) {
                    BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.stripe_invalid_card);
                    return;
                }
                // Validation is repeated below rather than trusting the button state: a missing
                // card, or one failing card.validateCard(), shows the invalid-card error and stops.
                checkCardAndAmountIsValid();
                Card card = ciW.getCard();
                if (card == null || !card.validateCard()) {
                    BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.stripe_invalid_card);
                    return;
                }
                // A key that has not arrived yet, or a disconnected SMS service, blocks the
                // payment with the not-connected message.
                if (StringUtils.isEmptyString(publishKey) || !WispEngine.getInstance().getConnectionManager().isConnected()) {
                    BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.not_connected_system_error);
                    return;
                }
                // Keyboard and progress overlay change before the asynchronous call, so the
                // overlay covers the whole wait.
                hideKeyPad(ciW);
                showProgressBar();
                // Built on each click with the fetched key; its success callback is the only path
                // to makeStripePayment.
                Stripe stripe = new Stripe(getBaseContext(), publishKey);
                stripe.createToken(card, new TokenCallback() {
                    @Override
                    public void onSuccess(Token token) {
                        // Payment is posted only for a positive amount and only if the service is
                        // still connected when the callback runs.
                        if (amountCents > 0) {
                            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                                makeStripePayment(token.getId(), amountCents);
                            } else {
                                BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.not_connected_system_error);
                                hideProgressBar();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A CardException maps to the invalid-card message; any other
                        // failure gets the generic one, and the overlay is then hidden.
                        if (e instanceof CardException) {
                            BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.stripe_invalid_card);
                        } else {
                            BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.stripe_something_wrong);
                        }
                        hideProgressBar();
                    }
                });
            }
        });
        // Without a credit extra the total label keeps its layout text and amountCents stays 0.
        if (amount != null) {
            // the displayed price selects the amount charged, in cents
            switch (amount) {
                // For example "$4.99" gives 499 cents and the label reads the stripe_total text
                // followed by " $4.99"; a price such as "$2.00" matches no case, so the label is
                // still set but amountCents stays 0.
                case "$1.00":
                    amountCents = 100;
                    break;
                case "$4.99":
                    amountCents = 499;
                    break;
                case "$9.99":
                    amountCents = 999;
                    break;

            }
            String total = getResources().getString(R.string.stripe_total);
            totalText.setText(total + " " + amount);
        }

    }

    /**
     * Enables the pay button only when the widget exists, getCard() returns a card, card.validateCard() is
     * true and amountCents is nonzero; every other case disables it.
     */
    private void checkCardAndAmountIsValid() {

        if (ciW != null) {
            Card card = ciW.getCard();
            if (card != null && card.validateCard()
                    && amountCents != 0) {
                payButton.setEnabled(true);
            } else {
                payButton.setEnabled(false);
            }
        } else {
            payButton.setEnabled(false);
        }
    }

    /**
     * Fetches the publishable key on the shared executor; the result is handled on the main
     * thread, where it is stored in publishKey or the screen is closed.
     */
    private void checkPublishKey() {
        checkKeyTask = new AsyncTask() {
            @Override
            protected ServiceResult<String> doInBackground(Object[] params) {
                return fetchPublishKey((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, and it is skipped when onPause has
                // cancelled the task.
                onKeyFetched((ServiceResult<String>) o);
            }

            protected ServiceResult<String> fetchPublishKey(Void... p) {
                return HttpServiceClient.getInstance().getStripeKey();
            }

            protected void onKeyFetched(ServiceResult<String> result) {
                // A null result and a non-ok one both show the not-connected message and close the
                // screen, since no payment can be made without the key.
                if (result != null) {
                    if (result.isOk()) {
                        StripeCreditActivity.this.publishKey = result.getBody();
                    } else {
                        BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.not_connected_system_error);
                        finishActivity();
                    }
                } else {
                    BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.not_connected_system_error);
                    finishActivity();
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Hides the soft keyboard through the given view's window token; a null view is ignored.
     */
    protected void hideKeyPad(View currentfocusedView) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (currentfocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentfocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Posts the token and amount in cents on the shared executor; both are final so the anonymous
     * task can capture them.
     */
    private void makeStripePayment(final String token, final long amount) {
        makePaymentTask = new AsyncTask() {
            @Override
            protected ServiceResult<String> doInBackground(Object[] params) {
                return requestPayment((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onPaymentResult((ServiceResult<String>) o);
            }

            protected ServiceResult<String> requestPayment(Void... p) {
                return HttpServiceClient.getInstance().makeStripePayment(token, amount);
            }

            protected void onPaymentResult(ServiceResult<String> result) {
                // The progress overlay is hidden first, whatever the outcome.
                hideProgressBar();
                if (result != null) {
                    if (result.isOk()) {
                        // Success closes the screen; failures keep it open so the user can try
                        // again.
                        finishActivity();
                    } else {
                        // A non-empty message from the server is shown as-is; otherwise the
                        // generic error is used.
                        if (!StringUtils.isEmptyString(result.getMessage())) {
                            BaseActionFragment.showContextToast(StripeCreditActivity.this, result.getMessage());
                        } else {
                            BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.stripe_something_wrong);
                        }
                    }
                } else {
                    BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.not_connected_system_error);
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);

    }

    /**
     * cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips onPostExecute, so
     * a reply that arrives after destroy neither closes the screen nor shows an error.
     */
    private void cancelAsyncTasks() {
        if (checkKeyTask != null) {
            checkKeyTask.cancel(true);
            checkKeyTask = null;
        }
        if (makePaymentTask != null) {
            makePaymentTask.cancel(true);
            makePaymentTask = null;
        }
    }

    /**
     * Assigned in onCreate; the click handler still checks it for null before use.
     */
    CardInputWidget ciW;

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActionFragment.getScreenService().showFragment(AboutCreditScreen.class);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rates open only while the push service reports a connection; the language code of
            // the default locale is passed along.
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                showZangiRates(Locale.getDefault().getLanguage());
            } else {
                BaseActionFragment.showContextToastResId(StripeCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActionFragment.getScreenService().showFragment(FreeMinutesListFragment.class);
        }
    };

    private void finishActivity() {
        finish();
    }

    /**
     * Opens RatesFragmentActivity as a new task.
     */
    private void showZangiRates(String language) {
        Intent rates = new Intent(this, RatesFragmentActivity.class);
        rates.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(rates);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume restores publishKey after a pause in which any fetch still
        // running was cancelled.
        checkPublishKey();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exit animation, the reverse of the pair set in onCreate.
        overridePendingTransition(R.anim.fade_in_short, R.anim.rigth_out_short);
        if (checkKeyTask != null) {
            checkKeyTask.cancel(true);
            checkKeyTask = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAsyncTasks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home goes back, and the item is still passed to super afterward.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both overlay helpers tolerate a layout without the progress view.
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void redirectToZangiWab() {
        // Opens the link from the application_link string with whatever app handles ACTION_VIEW.
        Uri uri = Uri.parse(getString(R.string.application_link));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
