/*
 * Hosts the registration and sign-in flow as one activity whose content is a stack of fragments in
 * registration_fragment_container, with each screen pushed onto the back stack under its enum
 * name. Fragments and login callbacks drive the flow by calling show with a RegistrationScreen.
 * Some values replace the visible fragment; others run a step, such as a login request, a
 * confirmation dialog or password generation, and then call show again. The entered country code,
 * number, country name, password and flags live in this activity's fields and are read back when
 * login is sent and when credentials are saved. A successful login saves credentials on a
 * background task, starts or resets the engine and finishes with RESULT_OK and SHOW_HOME_SCREEN.
 */
package com.zalrebex.wispapp.screens.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.NavigationAction;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.MessageSender;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

public class RegistrationActivity extends AbstractZangiActivity implements RegistrationHost {
    public static final int HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854;
    /**
     * Extra key under which finishActivityWithResult puts the NavigationAction in the result
     * intent.
     */
    public static final String BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY";
    /**
     * Intent extra holding the RegistrationScreen to open first; when it is absent, onCreate
     * starts at ENTER_USER_ID.
     */
    public static final String BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY";
    /**
     * When this extra is true, onCreate prefills the country code and number from stored values
     * and forces password sign-in. Back on the first screen then finishes the activity instead of
     * moving it to the background.
     */
    public static final String BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE";
    private static final String TAG = RegistrationActivity.class.getCanonicalName();
    private boolean mIsPasswordManuallyMode;
    /**
     * While true, back finishes the activity with a result instead of popping screens.
     */
    private boolean mIsAutoPinSuccessful;
    private boolean mIsNewUser = false;
    private String mUserNumber;
    private String mUserCountryCode;
    private String mUserCountryName;
    private String mPassword;
    private boolean mIsSignInWithPassword;
    /**
     * True when the password came from GENERATE_PASSWORD rather than from the user; it is saved as
     * password type 1, otherwise 0.
     */
    private boolean mIsGeneratedPassword;
    /**
     * Evaluated once at construction. The getting started screen is shown only when the build
     * enables it and the stored GETTING_STARTED_IS_ENDED flag is not yet set; gettingStartedEnded
     * clears this field and persists the flag.
     */
    private boolean mIsGettingStartedEnable = AppConstants.GETTING_STARTED_ENABLED && !WispEngine.getInstance().getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false);

    /**
     * Background task that registers and saves credentials; it is kept so a repeated success can
     * cancel the earlier task before starting another.
     */
    private AsyncTask<Void, Void, Void> regOkAsyncTask;

    /**
     * Targets for show: the screen values push a fragment, while the action values, such as
     * GENERATE_PASSWORD, LOGIN_USER or HTTP_REGISTRATION_OK, run code and usually chain into
     * another value.
     */
    public enum RegistrationScreen {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        AUTO_PIN_SUCCESS_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        // On API 21 and above the separate shadow view under the toolbar is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Called only for its side effect; the returned value is ignored.
        getRegistrationService().isConnected();

        RegistrationScreen start = null;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves start null, which is replaced by ENTER_USER_ID below.
            start = (RegistrationScreen) intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY);
            boolean sca = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false);

            // In sca mode the user id is prefilled from the stored country code and phone number.
            // Sign-in with password is forced, so a later RESET_PASSWORD leads to
            // CREATE_PASSWORD_SCREEN.
            if (sca) {
                String userNumberWithCountryCode = PhoneUtils.getZipCode();
                String phoneNumber = WispEngine.getInstance().getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");
                this.setCountryCode(userNumberWithCountryCode);
                this.setUserNumber(phoneNumber);
                this.setSignInWithPassword(true);
            }
            setPasswordManuallyMode(sca);
        }

        if (start == null) {
            start = RegistrationScreen.ENTER_USER_ID;
        }
        // The getting started screen takes precedence over the requested start screen;
        // gettingStartedEnded later shows ENTER_USER_ID, not start.
        show(mIsGettingStartedEnable ? RegistrationScreen.GETTING_STARTED_SCREEN : start);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // After an automatic PIN success, back leaves the flow with a result instead of returning
        // to PIN entry.
        if (getIsAutoPinSuccessful()) {
            show(RegistrationScreen.FINISH_ACTIVITY_WITH_RESULT);
        } else if (!back()) {
            if (isPasswordManuallyMode()) {
                finish();
            } else {
                goToBackground();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves the same as the back key.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarVisibility(boolean visibility) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (visibility) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    @Override
    public void setTitle(int titleResId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleResId);
        }
    }

    public void setPasswordManuallyMode(boolean passwordManuallyMode) {
        this.mIsPasswordManuallyMode = passwordManuallyMode;
    }

    @Override
    public boolean isPasswordManuallyMode() {
        return mIsPasswordManuallyMode;
    }

    @Override
    public boolean isNewUser() {
        return mIsNewUser;
    }

    @Override
    public void setIsNewUser(boolean isNewUser) {
        this.mIsNewUser = isNewUser;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.mUserCountryCode = countryCode;
    }

    public String getCountryCode() {
        return mUserCountryCode;
    }

    @Override
    public void setCountryName(String countryName) {
        this.mUserCountryName = countryName;
    }

    @Override
    public String getCountryName() {
        return mUserCountryName;
    }

    @Override
    public void setUserNumber(String userNumber) {
        this.mUserNumber = userNumber;
    }

    public String getUserNumber() {
        return mUserNumber;
    }

    @Override
    public String getUserID() {
        return getCountryCode() + getUserNumber();
    }

    @Override
    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public boolean getSignInWithPassword() {
        return mIsSignInWithPassword;
    }

    @Override
    public void setSignInWithPassword(boolean isSignInWithPassword) {
        // FORCE_SIGN_IN_WITH_PASSWORD overrides a false argument, so while that constant is set
        // this flag stays true.
        this.mIsSignInWithPassword = isSignInWithPassword || AppConstants.FORCE_SIGN_IN_WITH_PASSWORD;
    }

    public boolean getIsGeneratedPassword() {
        return mIsGeneratedPassword;
    }

    @Override
    public void setIsGeneratedPassword(boolean isGeneratedPassword) {
        this.mIsGeneratedPassword = isGeneratedPassword;
    }

    public boolean getIsAutoPinSuccessful() {
        return mIsAutoPinSuccessful;
    }

    @Override
    public void setIsAutoPinSuccessful(boolean autoPinSuccessful) {
        this.mIsAutoPinSuccessful = autoPinSuccessful;
    }

    @Override
    public void setBackIconVisibility(boolean isVisible) {
        ActionBar bar = getSupportActionBar();
        if (bar !=  null) {
            bar.setDisplayHomeAsUpEnabled(isVisible);
        }
    }

    @Override
    public void show(RegistrationScreen screen) {
        // Fragment screens commit with commitAllowingStateLoss, so a transaction still runs when
        // show is called from an asynchronous callback after the state has been saved; such a
        // change may then be lost on restore.
        switch (screen) {
            case GETTING_STARTED_SCREEN:
                GettingStartedFragment gettingStartedFragment = new GettingStartedFragment();
                // Every pushed fragment is tagged and named with screen.name(), which goBackTo and
                // gettingStartedEnded use to pop back to it.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, gettingStartedFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                break;

            case ENTER_USER_ID:
                EnterUserIdFragment enterUserIdFragment = new EnterUserIdFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, enterUserIdFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                break;

            case ENTER_PASSWORD_SCREEN:
                EnterPasswordFragment enterPasswordFragment = new EnterPasswordFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, enterPasswordFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                break;

            case CREATE_PASSWORD_SCREEN:
                CreatePasswordFragment createPasswordFragment = new CreatePasswordFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, createPasswordFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                break;

            case GENERATE_PASSWORD:
                // The password is taken from the message sender's generatePassword and flagged as
                // generated. A new user then goes to registration and an existing user to PIN
                // entry.
                String generatedPassword = getRegistrationService().generatePassword();
                setIsGeneratedPassword(true);
                setPassword(generatedPassword);
                show(isNewUser() ? RegistrationScreen.REGISTER_USER : RegistrationScreen.PIN_CODE);
                break;

            case CHECK_ID_AND_PASSWORD:
                // true makes a successful, non-dummy login continue to RESET_PASSWORD.
                registerLogin(true);
                break;

            case LOGIN_USER:
            case REGISTER_USER:
                // Both values send the same login request; success continues to
                // HTTP_REGISTRATION_OK.
                registerLogin(false);
                break;

            case CONFIRM_FORGOTTEN_PASSWORD:
                approveNumberForgotPassword();
                break;

            case RESET_PASSWORD:
                // Users signing in with a password choose a new one; all others get a generated
                // one.
                show(getSignInWithPassword() ? RegistrationScreen.CREATE_PASSWORD_SCREEN : RegistrationScreen.GENERATE_PASSWORD);
                break;

            case PIN_CODE:
                EnterPinFragment pinFragment = new EnterPinFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, pinFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                break;

            case AUTO_PIN_SUCCESS_SCREEN:
                AutoPinSuccessFragment autoPinSuccessFragment = new AutoPinSuccessFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_fragment_container, autoPinSuccessFragment, screen.name())
                        .addToBackStack(screen.name())
                        .commitAllowingStateLoss();
                // The success fragment appears at once while credentials are saved in the
                // background. finish is false, so the activity stays open until the user presses
                // continue.
                saveInfoAndStartEngine(false);
                break;

            case HTTP_REGISTRATION_OK:
                // Saves credentials and finishes the activity once the engine has been started or
                // reset.
                saveInfoAndStartEngine(true);
                break;

            case FINISH_ACTIVITY_WITH_RESULT:
                finishActivityWithResult(RESULT_OK, NavigationAction.SHOW_HOME_SCREEN);
                break;
        }
    }

    /**
     * Cancels any earlier save task. cancel(false) does not interrupt a doInBackground that is
     * already running, but a cancelled task skips onPostExecute. The credentials are built from
     * the current fields, registered with the message sender and stored, all off the main thread.
     * onPostExecute then runs on the UI thread: it starts the engine if it is not running,
     * otherwise stops and restarts its signalling connection, and finishes with SHOW_HOME_SCREEN
     * when finish is true.
     */
    private void saveInfoAndStartEngine(final boolean finish) {
        if (regOkAsyncTask != null && !regOkAsyncTask.isCancelled()) {
            regOkAsyncTask.cancel(false);
        }
        regOkAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserCredentials userCredentials = new UserCredentials();
                userCredentials.setUserId(getUserID());
                userCredentials.setUserPassword(getPassword());
                // 1 marks a generated password and 0 a user-chosen one.
                userCredentials.setIsGeneratedPassword(getIsGeneratedPassword() ? 1 : 0);
                getRegistrationService().saveIdentity(userCredentials, getUserNumber(), getCountryCode(), getCountryName(), isNewUser());
                ZangiApplication.getInstance().getZangiCommonStorageService().saveUserCredentials(userCredentials);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                WispEngine engine = WispEngine.getInstance();
                if (!engine.isStarted()) {
                    Logger.debug(TAG, "Starts the engine from the splash screen");
                    engine.start();
                } else {
                    engine.getConnectionManager().stop();
                    engine.getConnectionManager().start();
                }

                if (finish) {
                    finishActivityWithResult(RESULT_OK, NavigationAction.SHOW_HOME_SCREEN);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private void registerLogin(final boolean signInWithPassword) {
        // Sends the current user id and password. onStart shows a progress dialog, and onResult
        // dismisses it and routes by the result.
        getRegistrationService().registerUser(getUserID(), getPassword(), new ServiceResultCallback() {
            @Override
            public Object onStart() {
                // If the string cannot be loaded, the progress dialog is shown with an empty
                // message.
                String text = "";
                try {
                    Resources resources = getResources();
                    text = resources.getString(R.string.progress_text_register_login);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }

                ProgressDialogHelper.showProgress(RegistrationActivity.this, "", text, true);
                return null;
            }

            @Override
            public Object onResult(ServiceResult<?> result) {

                ProgressDialogHelper.dismissProgress();

                // A null result is treated as no connection to the server.
                if (result == null) {
                    DialogUtils.showMessageById(RegistrationActivity.this, R.string.not_connected_server_error, true);
                } else if (result.isOk()) {
                    // An OK result that carries a message moves on only for the exact text "Please
                    // verify user." (case ignored). Any other message leaves the current screen as
                    // it is.
                    if (result.getMessage() != null) {
                        if (result.getMessage().equalsIgnoreCase("Please verify user.")) {
                            show(RegistrationScreen.PIN_CODE);
                        }
                    } else {
                        // Without a message, the body is read as a LoginResultItem. A dummy
                        // account must verify by PIN; otherwise signInWithPassword picks
                        // RESET_PASSWORD or final registration.
                        LoginResultItem loginResultItem = (LoginResultItem) result.getBody();
                        if (loginResultItem.isDummy()) {
                            show(RegistrationScreen.PIN_CODE);
                        } else {
                            show(signInWithPassword ? RegistrationScreen.RESET_PASSWORD : RegistrationScreen.HTTP_REGISTRATION_OK);
                        }
                    }
                } else if ("Invalid ID or password.".equals(result.getMessage())) {

                    // Bound to the forgot password button; the try again button has no listener
                    // and just closes the dialog. In password manually mode the number was
                    // prefilled, so the user goes straight to reset; otherwise the number is
                    // confirmed first.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isPasswordManuallyMode()) {
                                show(RegistrationScreen.RESET_PASSWORD);
                            } else {
                                show(RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
                            }
                        }
                    };

                    DialogUtils.showTwoButtonDialog(RegistrationActivity.this, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, listener, false);
                }

                return null;
            }
        });
    }

    /**
     * Shows a dialog with the user id inserted into the send_pin_code text. Confirm continues to
     * RESET_PASSWORD, and edit number pops back to ENTER_USER_ID.
     */
    private void approveNumberForgotPassword() {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                show(RegistrationScreen.RESET_PASSWORD);
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBackTo(RegistrationScreen.ENTER_USER_ID);
            }
        };

        String message = String.format(getResources().getString(R.string.send_pin_code), getUserID());
        DialogUtils.showTitledTwoButtonDialog(this, R.string.approve_number, message, R.string.confirm, R.string.edit_number, positiveListener, negativeListener, false);
    }

    @Override
    public boolean goBackTo(RegistrationScreen screen) {
        // pops everything above the given screen, keeping the screen itself
        getSupportFragmentManager().popBackStack(screen.name(), 0);
        // popBackStack is asynchronous, so this count is normally read before the pop runs. If the
        // named screen is not on the back stack, nothing is popped.
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    public boolean back() {
        // The last screen is never popped, which keeps the container from being left empty.
        if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
            getSupportFragmentManager().popBackStack();
        }
        // Since the pop is still pending, the count is the value from before it; with two screens
        // this pops one and still returns true.
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    @Override
    public void gettingStartedEnded() {
        mIsGettingStartedEnable = false;
        // Persists the flag so later launches skip the getting started screen.
        WispEngine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        // removes the getting started screen together with everything above it
        getSupportFragmentManager().popBackStack(RegistrationScreen.GETTING_STARTED_SCREEN.name(), 1);
        show(RegistrationScreen.ENTER_USER_ID);
    }


    /**
     * Sends the result to the parent activity when this one is embedded in one, otherwise to its
     * own caller, and then finishes.
     */
    public void finishActivityWithResult(int result, NavigationAction action) {
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, action);

        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (getParent() == null));
        if (getParent() == null) {
            setResult(result, intent);
        } else {
            getParent().setResult(result, intent);
        }

        finish();
    }

    /**
     * All register, login and id requests in this activity go through the engine's message sender.
     */
    private MessageSender getRegistrationService() {
        return WispEngine.getInstance().getAuthService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1010 also re-runs the call and SMS permission check. Every result is then
        // passed to the application's shared permission handler.
        switch (requestCode) {
            case 1010:
                ZangiApplication.haveCallAndSmsPermission(this, true);
                break;

        }
        ZangiApplication.onPermissionActivityResult(this, requestCode, permissions, grantResults);
    }
}
