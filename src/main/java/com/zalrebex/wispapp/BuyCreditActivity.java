/*
 * Shows the user's credit balance and the ways to buy more credit. At start, AppConstants flags
 * pick one of three panels: an in-app billing product list, a fixed two-price list that opens
 * StripeCreditActivity, or a "payments unavailable" panel. Balance and the server purchase-limit
 * check run on worker threads and post their results back to the UI thread, and every buy path
 * waits for checkPurchaseLimit's callback. IabHelper is built in onStart and disposed in onStop; a
 * successful setup leads to the limit check, then the inventory query, then validatePurchase for
 * owned items, which submits to the server and consumes on success. Receivers registered in
 * onResume and removed in onPause refresh the balance and restart the flow when registration
 * changes.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.adapter.BuyCreditAdapter;
import com.zalrebex.wispapp.adapter.BuyCreditAdapter2;
import com.zalrebex.wispapp.billing.utils.BillingErrorCode;
import com.zalrebex.wispapp.billing.utils.BillingProduct;
import com.zalrebex.wispapp.billing.utils.Base64Utils;
import com.zalrebex.wispapp.billing.utils.IabHelper;
import com.zalrebex.wispapp.billing.utils.Inventory;
import com.zalrebex.wispapp.billing.utils.Purchase;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.RatesFragmentActivity;
import com.zalrebex.wispapp.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.wispapp.screens.settings.more.settings.AboutCreditScreen;
import com.zalrebex.wispapp.screens.settings.more.settings.PromoCodeFragment;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.stripe.StripeCreditActivity;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BuyCreditActivity extends AppModeNotifierActivity {

    // request code for the in-app purchase flow
    private final Integer tempid = 18766;
    /**
     * Log tag used by every Logger call in this activity.
     */
    private static String TAG = BuyCreditActivity.class.getCanonicalName();

    /**
     * Created in initIab and set back to null by destroyIab in onStop, so it is null between
     * onStop and the next successful initIab.
     */
    private IabHelper iabHelper;
    private RecyclerView buyCreditListView;
    private RecyclerView stripeCreditListView;
    LinearLayoutManager layoutManager;
    private TextView iabInfoText;
    private TextView iabInfoTitle;
    /**
     * Assigned in initIabListeners, which initIab calls before setup starts; passed to
     * launchPurchaseFlow.
     */
    IabHelper.OnPurchaseFinishedListener mPurchaseListener;
    IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    private BroadcastReceiver getBalanceReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    IabHelper.OnInventoryQueryListener queryInventoryFinishedListener;
    /**
     * Becomes true only when billing setup reports success. It gates queryIab and the dispose call
     * in destroyIab, and initIab does nothing while it is true.
     */
    private boolean iabStarted = false;
    private LinearLayout iabInfoLayout;
    /**
     * Raw list of SKU strings filled by initIab. The inventory query asks for exactly these, and
     * its listener walks them in this order.
     */
    List skus = new ArrayList();
    /**
     * Products the inventory actually returned, in skus order. BuyCreditAdapter shows them, and
     * validatePurchase searches them for a purchase's price and currency.
     */
    List<BillingProduct> skudLst = new ArrayList<>();
    private String userNumber;
    private RelativeLayout progressBar;
    /**
     * Base64 of the user's display name, sent as the payload argument of launchPurchaseFlow.
     */
    private String userNumberBase64;
    private TextView balanceCount;
    private ProgressBar balanceProgress;
    private Toolbar toolbar;
    private TextView purchaseCreditText;
    private BaseActionFragment mBaseScreen;
    private boolean isPromoCode;
    private LinearLayout googlePurchesLayout;
    private LinearLayout linkPurchesLayout;
    private Button buyCreditButton;
    private LinearLayout purchaseUnavailableLayout;

    /**
     * Bound to the main looper, so runnables posted from the balance thread can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance of this activity. It stays -1 until a balance
     * request succeeds, then holds the last fetched amount.
     */
    private static double balancePrice = -1;

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActionFragment.getScreenService().showFragment(AboutCreditScreen.class);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When offline, a toast is shown instead of opening the rates screen.
            if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                showZangiRates(Locale.getDefault().getLanguage());
            } else {
                BaseActionFragment.showContextToastResId(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActionFragment.getScreenService().showFragment(FreeMinutesListFragment.class);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the enter animation for this activity, played as it slides in from the right.
        overridePendingTransition(R.anim.right_in_short, R.anim.fade_out_short);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.learn_how);
        isPromoCode = AppConstants.PROMO_CODE_ENABLED;
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Horizontal LinearLayoutManager used by whichever purchase list gets populated.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        buyCreditListView = (RecyclerView) findViewById(R.id.buy_credit_list);
        stripeCreditListView = (RecyclerView) findViewById(R.id.stripe_credit_list);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        balanceProgress = (ProgressBar) findViewById(R.id.balance_loader);
        balanceCount = (TextView) findViewById(R.id.balance);
        iabInfoText = (TextView) findViewById(R.id.iab_info_text);
        iabInfoTitle = (TextView) findViewById(R.id.iab_info_title);
        iabInfoLayout = (LinearLayout) findViewById(R.id.iab_info_layout);
        purchaseCreditText = (TextView) findViewById(R.id.purchase_credit_text);
        googlePurchesLayout = (LinearLayout) findViewById(R.id.google_purchess_layout);
        linkPurchesLayout = (LinearLayout) findViewById(R.id.link_purches_layout);
        buyCreditButton = (Button) findViewById(R.id.buy_credit_layout);
        purchaseUnavailableLayout = (LinearLayout) findViewById(R.id.payments_unavailable_layout);

        // The billing flag is checked first, so if both flags are set only the billing path is
        // used. Its product list is filled later, through onStart, initIab and the inventory
        // query.
        if (AppConstants.GOOGLE_PURCHASE_ENABLED) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);
        } else if (AppConstants.STRIPE_PURCHASE_ENABLED) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);
            // Fixed price labels. The selected string is passed unchanged as the "credit" extra in
            // onButtonClick.
            List stripList = new ArrayList();
            stripList.add("$4.99");
            stripList.add("$9.99");
            BuyCreditAdapter2 adapter = new BuyCreditAdapter2(BuyCreditActivity.this, stripList);
            stripeCreditListView.setLayoutManager(layoutManager);
            stripeCreditListView.setAdapter(adapter);
            // The list becomes visible only if the server allows more purchases; otherwise
            // checkPurchaseLimit leaves an info panel in its place.
            checkPurchaseLimit(new PurchaseLimitCallback() {
                @Override
                public void onPurchaseAllowed() {
                    showStripePurchaseList();
                }
            });
        } else {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseCreditText.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.VISIBLE);
        }

        // Opens the application link in an external viewer, taking the user off this screen.
        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToZangiWab();
            }
        });

        RelativeLayout promoCodeLayout = (RelativeLayout) findViewById(R.id.promo_code);
        View promoCodeDivider = findViewById(R.id.divider_line_1);
        View seeRates = findViewById(R.id.see_our_rates);
        View freeMinutes = findViewById(R.id.my_free_minutes);
        View aboutCredit = findViewById(R.id.about_credit);

        // Promo-code entry is shown only when AppConstants enables it; its divider line is shown
        // or hidden with it.
        if (isPromoCode == true) {
            promoCodeLayout.setVisibility(View.VISIBLE);
            promoCodeDivider.setVisibility(View.VISIBLE);
            promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                        // fetchPinLanguage is called before the promo screen opens, and only when
                        // a connection is reported.
                        BaseActionFragment.fetchPinLanguage();
                        BaseActionFragment.getScreenService().showFragment(PromoCodeFragment.class);
                    } else {
                        BaseActionFragment.showContextToastResId(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
                    }
                }
            });
        } else {
            promoCodeLayout.setVisibility(View.GONE);
            promoCodeDivider.setVisibility(View.GONE);
        }

        if (AppConstants.SEE_RATES_ENABLED) {
            seeRates.setVisibility(View.VISIBLE);
            seeRates.setOnClickListener(seeOurRatesOnClickListener);
        } else {
            seeRates.setVisibility(View.GONE);
        }

        if (AppConstants.FREE_MINUTES_ENABLED) {
            freeMinutes.setVisibility(View.VISIBLE);
            freeMinutes.setOnClickListener(freeMinutesClickListener);
        } else {
            freeMinutes.setVisibility(View.GONE);
        }

        if (AppConstants.ABOUT_CREDIT_ENABLED) {
            aboutCredit.setVisibility(View.VISIBLE);
            aboutCredit.setOnClickListener(aboutCreditClickListener);
        } else {
            aboutCredit.setVisibility(View.GONE);
        }
    }

    private void showZangiRates(String languageCode) {
        Intent intent = new Intent(BuyCreditActivity.this, RatesFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is fetched right away, then fresh receivers are created on every resume.
        // Each one registered here must be unregistered in onPause, because registering twice or
        // unregistering an unknown receiver makes Android throw.
        balanceShow(balanceCount, balanceProgress);
        getBalanceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                balanceShow(balanceCount, balanceProgress);
            }
        };
        mSignallingBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs only for the registration-change action, even though the filter below
                // already limits it to that action.
                if ("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    if (args == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    Logger.info(TAG, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                    // Any state other than success blanks the balance and shows its spinner.
                    // REGISTRATION_OK fetches the balance again and re-runs the limit check. Event
                    // types not listed are ignored.
                    switch (args.getEventType()) {
                        case REGISTRATION_INPROGRESS:
                        case CONNECTION_NOK:
                        case REGISTRATION_NOK:
                        case UNREGISTRATION_INPROGRESS:
                        case UNREGISTRATION_NOK:
                        case UNREGISTRATION_OK:
                            balanceCount.setText("");
                            if (balanceProgress.getVisibility() != View.VISIBLE) {
                                balanceProgress.setVisibility(View.VISIBLE);
                            }
                            break;
                        case REGISTRATION_OK:
                            balanceShow(balanceCount, balanceProgress);
                            // After re-registering, the list for the active payment method is
                            // reloaded, but only if the server still allows purchases.
                            checkPurchaseLimit(new PurchaseLimitCallback() {
                                @Override
                                public void onPurchaseAllowed() {
                                    if (AppConstants.GOOGLE_PURCHASE_ENABLED) {
                                        queryIab();
                                    } else if (AppConstants.STRIPE_PURCHASE_ENABLED) {
                                        showStripePurchaseList();
                                    }
                                }
                            });
                            break;
                    }
                }
            }
        };
        registerReceiver(getBalanceReceiver, new IntentFilter("com.zalrebex.wispapp.GET_BALANCE_REQUEST"));
        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade_in_short, R.anim.rigth_out_short);
        // Paired with the registerReceiver calls in onResume, so the broadcasts are handled only
        // while the activity is in the foreground.
        unregisterReceiver(getBalanceReceiver);
        unregisterReceiver(mSignallingBroadcastReceiver);
    }

    /**
     * Fetches the balance on a new thread, clearing the text and showing the spinner first. For
     * example, a balance of 12.5 with currency code USD becomes "12.50 USD", using the default
     * locale's decimal separator. If the request fails or returns no balance, the spinner stays
     * visible and the text stays empty. When offline, only the text is cleared and no request is
     * made.
     */
    private void balanceShow(final TextView balanceCount, final View balanceLoader) {
        if (WispEngine.getInstance().getConnectionManager().isConnected()) {
            new Thread("get balance thread") {
                @Override
                public void run() {
                    super.run();
                    Logger.info(TAG, "Balance request!!!!!!!!!!");
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceCount.setText("");
                                if (balanceLoader.getVisibility() != View.VISIBLE) {
                                    balanceLoader.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    ServiceResult<ZangiUserBalance> result = null;
                    try {
                        // Any exception is only logged, and result stays null, which leads to the
                        // no-display branch below.
                        result = HttpServiceClient.getInstance().getUserBalance(true);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error" + e.getMessage());
                    }
                    final String res;
                    if (result != null) {
                        if (result.isOk() && result.getBody() != null && result.getBody().getBalance() != null) {
                            balancePrice = result.getBody().getBalance();
                            // The currency code is stored only the first time, when no value has
                            // been saved yet.
                            String value = BaseActionFragment.getDatabaseManager().getStringSetting(AppConstants.CURRENCY_CODE_VALUE, "");
                            if (value.length() < 1) {
                                BaseActionFragment.getDatabaseManager().setSetting(AppConstants.CURRENCY_CODE_VALUE, result.getBody().getCurrencyCode());
                            }
                            res = String.format(Locale.getDefault(), "%.2f %s", balancePrice, result.getBody().getCurrencyCode());
                        } else {
                            res = null;
                        }
                    } else {
                        res = null;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "BALANCE = " + res);
                                if (res != null) {
                                    balanceCount.setText(res);
                                    balanceLoader.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }.start();
        } else {
            balanceCount.setText("");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Billing is set up only when it is enabled. An exception here is printed, and the screen
        // then keeps its other panels.
        if (AppConstants.GOOGLE_PURCHASE_ENABLED) {
            try {
                initIab();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the progress panel, then asks the server on a worker thread whether purchases are
     * allowed. An IOException leaves the result null and shows NO_CONNECTION. A non-OK reply shows
     * NO_SERVER. A body of false shows LIMIT_REACHED. Only true runs callback.onPurchaseAllowed,
     * on the UI thread.
     */
    private void checkPurchaseLimit(final PurchaseLimitCallback callback) {
        showProgressBar();
        final Activity activity = BuyCreditActivity.this;

        new Thread(new Runnable() {

            @Override
            public void run() {
                ServiceResult<Boolean> result = null;
                try {
                    result = HttpServiceClient.getInstance().checkPurchasesLimit();
                } catch (IOException e) {
                    Logger.error(TAG, "unable to make checkPurchases limit request" + e.toString());
                }
                if (activity != null) {
                    if (result == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showIabInfo(IabInfoType.NO_CONNECTION);
                            }
                        });
                    } else {
                        if (!result.isOk()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showIabInfo(IabInfoType.NO_SERVER);
                                }
                            });
                        } else {
                            // The boxed Boolean body is unboxed here, on the worker thread, before
                            // it is handed to the UI thread.
                            final boolean value = result.getBody();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (value) {
                                            callback.onPurchaseAllowed();
                                        } else {
                                            showIabInfo(IabInfoType.LIMIT_REACHED);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Mirrors initIab in onStart, so each visible period uses a freshly set-up helper.
            destroyIab();
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the helper so the purchase started with request code tempid can finish
        // and trigger mPurchaseListener.
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes either a BillingProduct, which starts the billing purchase flow, or a price String,
     * which opens StripeCreditActivity. A null item is ignored. Any other type just hides the
     * progress panel once the limit check passes. The server limit is checked before every
     * purchase attempt.
     */
    public void onButtonClick(final Object selectedItem) {
        if (selectedItem != null) {
            progressBar.setVisibility(View.VISIBLE);
            checkPurchaseLimit(new PurchaseLimitCallback() {
                @Override
                public void onPurchaseAllowed() {
                    progressBar.setVisibility(View.GONE);
                    if (selectedItem instanceof BillingProduct) {
                        // Restores the product list that showProgressBar hid during the limit
                        // check.
                        showPurchaseList();
                        try {
                            // Starts the billing dialog for this product's SKU, with request code
                            // tempid and the encoded user number as payload.
                            iabHelper.launchPurchaseFlow(BuyCreditActivity.this, ((BillingProduct) selectedItem).getSku(), tempid, mPurchaseListener, userNumberBase64);
                        } catch (IabHelper.IabException e) {
                            e.printStackTrace();
                        }
                    } else if (selectedItem instanceof String) {
                        Intent intent = new Intent(BuyCreditActivity.this, StripeCreditActivity.class);
                        intent.putExtra("credit", (String) selectedItem);
                        startActivity(intent);
                        // Restores the Stripe list that the limit check hid while it ran.
                        showStripePurchaseList();
                    }
                }
            });
        }
    }

    /**
     * Creates the three billing callbacks. This must run before setup, because the query and
     * purchase calls read these fields.
     */
    private void initIabListeners() {
        mPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingErrorCode result, Purchase purchased) {
                // A failure is only logged. A success with a purchase is sent for server
                // validation with toShowBalance true, so the balance is refreshed afterwards.
                if (result.isFailure()) {
                    Logger.error(TAG, "Purchase error: " + result);
                } else if (purchased != null) {
                    try {
                        validatePurchase(purchased, true);
                    } catch (IabHelper.IabException e) {
                        e.printStackTrace();
                    }
                    Logger.info(TAG, "trying to validate purchased prod");
                }
            }
        };

        // Consumption only logs its outcome. The server already accepted the purchase before
        // consume was requested.
        consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingErrorCode result) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Consume error: " + result);
                } else {
                    Logger.info(TAG, "consume succesful");
                }
            }
        };

        queryInventoryFinishedListener = new IabHelper.OnInventoryQueryListener() {
            @Override
            public void onInventoryQueried(BillingErrorCode result, Inventory inv) {
                // Any query failure is shown as NO_PLAY_MARKET, hiding the product list.
                if (result.isFailure()) {
                    Logger.error(TAG, "Query inventory error: " + result);
                    showIabInfo(IabInfoType.NO_PLAY_MARKET);
                } else {
                    showPurchaseList();
                    // Cleared so that repeated queries, such as after re-registration, do not add
                    // the same products twice.
                    skudLst.clear();
                    for (int i = 0; i < skus.size(); i++) {
                        // SKUs missing from the inventory are skipped. If only the second SKU
                        // comes back, for example, the list holds one product.
                        BillingProduct prod = inv.getSkuDetails((String) skus.get(i));
                        if (prod != null) {
                            skudLst.add(prod);
                        }
                        // An item still owned was bought but never consumed. It is validated again
                        // with toShowBalance false, so a success shows the earlier-purchase toast.
                        if (inv.hasPurchase((String) skus.get(i))) {
                            Purchase purchase = inv.getPurchase((String) skus.get(i));
                            try {
                                validatePurchase(purchase, false);
                            } catch (IabHelper.IabException e) {
                                e.printStackTrace();
                            }
                            Logger.info(TAG, "has not consumed prods");
                        }
                    }
                    BuyCreditAdapter adapter = new BuyCreditAdapter(BuyCreditActivity.this, skudLst);
                    buyCreditListView.setLayoutManager(layoutManager);
                    buyCreditListView.setAdapter(adapter);
                }
            }
        };

    }

    /**
     * Does nothing while billing is already started. Otherwise it resets the SKU list, and it
     * finishes the activity if there is no display name. If there is one, it builds listeners and
     * the helper, and starts asynchronous setup. The setup result either shows NO_PLAY_MARKET or
     * runs the limit check and then the inventory query.
     */
    private void initIab() {

        if (!iabStarted) {
            skus.clear();
            skus.add("zangi.inapp.consumable_2");
            skus.add("zangi.inapp.consumable_3");

            userNumber = PhoneUtils.getDisplayNameOr(null);

            if (userNumber == null) {
                finish();
            } else {
                // Public key from AppConstants, passed to IabHelper when the helper is created.
                String base64Key = AppConstants.KEY_PART_C;

                initIabListeners();

                // getBytes uses the platform default charset before the bytes are Base64-encoded.
                userNumberBase64 = Base64Utils.encode(userNumber.getBytes());

                iabHelper = new IabHelper(this, base64Key);
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingErrorCode result) {

                        // A failed setup leaves iabStarted false, so queryIab and destroyIab's
                        // dispose both skip this helper.
                        if (!result.isSuccess()) {
                            Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                            iabStarted = false;
                            showIabInfo(IabInfoType.NO_PLAY_MARKET);
                        } else {
                            iabStarted = true;
                            checkPurchaseLimit(new PurchaseLimitCallback() {
                                @Override
                                public void onPurchaseAllowed() {
                                    queryIab();
                                }
                            });
                            Logger.info(TAG, "Iab setup successful");
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless setup succeeded. The query asks for product details (true) for every
     * entry in skus and reports to queryInventoryFinishedListener.
     */
    private void queryIab() {
        if (iabStarted) {
            Logger.info(TAG, "Iab querying");
            try {
                iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disposes only a helper whose setup succeeded, and clears iabStarted first. iabHelper is set
     * to null in every case.
     */
    private void destroyIab() throws IabHelper.IabException {
        if (iabHelper != null && iabStarted) {
            iabStarted = false;
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    /**
     * Finds the purchased SKU in skudLst to get its price and currency; both stay null if it is
     * not found. It then submits the purchase to the server on the calling thread. Only an OK
     * reply leads to consumption. Every path re-runs the limit check afterwards, and the
     * toShowBalance flag picks the follow-up.
     */
    private void validatePurchase(Purchase purchase, boolean toShowBalance) throws IabHelper.IabException {
        ServiceResult res = null;
        if (purchase != null) {
            String priceString = null;
            String currencyCode = null;
            BillingProduct prod = null;
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    prod = skudLst.get(i);
                    break;
                }
            }
            if (prod != null) {
                // The price is sent in its String.valueOf form, exactly as BillingProduct returns
                // it.
                priceString = String.valueOf(prod.getPrice());
                currencyCode = prod.getCurrency();
            }
            String packageName = getPackageName();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getToken();
            showProgressBar();
            try {
                res = HttpServiceClient.getInstance().submitAndroidPurchase(packageName, productId, purchaseToken, priceString, currencyCode);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }
            if (res != null) {
                if (res.isOk()) {
                    // Consumption happens only after the server accepts the purchase. A rejected
                    // or unsent purchase stays owned and is validated again on the next inventory
                    // query.
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    Logger.info(TAG, "purchase validated successfully");
                } else {
                    BaseActionFragment.showContextToastResId(BuyCreditActivity.this, R.string.iab_purchase_something_wrong);
                    Logger.info(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                BaseActionFragment.showContextToastResId(BuyCreditActivity.this, R.string.not_connected);
                Logger.info(TAG, "no connection");
            }
            if (BuyCreditActivity.this != null) {
                // Shows the progress panel again and restores the list only if the server still
                // allows purchases after this one.
                checkPurchaseLimit(new PurchaseLimitCallback() {
                    @Override
                    public void onPurchaseAllowed() {
                        showPurchaseList();
                    }
                });
                // A fresh purchase with any server reply refreshes the balance. A re-validated
                // earlier purchase shows a toast only when the server accepted it.
                if (toShowBalance == true && res != null) {
                    balanceShow(balanceCount, balanceProgress);
                } else if (res != null && res.isOk()) {
                    BaseActionFragment.showContextToastResId(BuyCreditActivity.this, R.string.iab_purchase_earlier_purchase);
                }
            }
        }
    }

    /**
     * Chooses the title and message that showIabInfo displays in place of the product list.
     */
    public enum IabInfoType {
        NO_CONNECTION,
        NO_SERVER,
        NO_PLAY_MARKET,
        LIMIT_REACHED
    }

    /**
     * Invoked on the UI thread by checkPurchaseLimit only when the server reports that purchases
     * are allowed.
     */
    public interface PurchaseLimitCallback {
        void onPurchaseAllowed();
    }

    /**
     * Shows the progress panel and hides the info panel and both lists. It leaves
     * purchaseCreditText unchanged.
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.GONE);
        }
    }

    /**
     * NO_CONNECTION and NO_SERVER share a title and differ in their message. The other two types
     * hide the title. Every type then shows the info panel and hides the billing list, the
     * purchase text and the progress panel, leaving stripeCreditListView unchanged.
     */
    private void showIabInfo(IabInfoType iabInfoType) {
        if (iabInfoLayout != null && buyCreditListView != null) {
            switch (iabInfoType) {
                case NO_CONNECTION:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected));
                    break;
                case NO_SERVER:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected_server_error));
                    break;
                case NO_PLAY_MARKET:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.iab_play_market));
                    break;
                case LIMIT_REACHED:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.credit_limit_text));
                    break;
            }
            iabInfoLayout.setVisibility(View.VISIBLE);
            buyCreditListView.setVisibility(View.GONE);
            purchaseCreditText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the billing list and its caption, hiding the info and progress panels. It does not
     * change the Stripe list.
     */
    private void showPurchaseList() {
        if (iabInfoText != null && buyCreditListView != null) {
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the Stripe list and hides the billing list and the info and progress panels, so only
     * the Stripe options appear.
     */
    private void showStripePurchaseList() {
        if (iabInfoText != null && stripeCreditListView != null) {
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void redirectToZangiWab() {
        // The target link comes from a string resource and opens in whatever app handles
        // ACTION_VIEW for it.
        Uri uri = Uri.parse(getString(R.string.application_link));
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(viewIntent);
    }
}
