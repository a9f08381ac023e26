// Stands in for the in-app billing result (response code and message); only the called members.
package com.zalrebex.wispapp.billing.utils;

public class BillingErrorCode {
    private final int response;
    private final String message;

    public BillingErrorCode(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
