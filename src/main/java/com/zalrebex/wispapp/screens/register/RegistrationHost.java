/*
 * Lists what the registration fragments need from their host activity: shared state for number,
 * country, password mode and new-user flag, navigation between registration screens, and title and
 * toolbar control. The fragments here reach it by casting their activity to RegistrationActivity.
 */
package com.zalrebex.wispapp.screens.register;

interface RegistrationHost {
    String getPassword();

    void setPassword(String password);

    boolean getSignInWithPassword();

    void setSignInWithPassword(boolean signInWithPassword);

    void setCountryCode(String code);

    void setUserNumber(String number);

    boolean isPasswordManuallyMode();

    boolean isNewUser();

    void setIsNewUser(boolean value);

    void setIsGeneratedPassword(boolean value);

    String getUserID();

    void setCountryName(String countryName);

    String getCountryName();

    void show(RegistrationActivity.RegistrationScreen screen);

    boolean goBackTo(RegistrationActivity.RegistrationScreen screen);

    void setToolbarVisibility(boolean visibility);

    void setBackIconVisibility(boolean visibility);

    void gettingStartedEnded();

    void setTitle(int resId);

    void setIsAutoPinSuccessful(boolean value);
}
