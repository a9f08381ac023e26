/*
 * Checked exception that carries a billing error code object. Every constructor chains down to the
 * one taking a code and a cause, which takes the exception message from that code.
 */
package com.zalrebex.wispapp.billing.utils;

public class BillingException extends Exception
{
    BillingErrorCode error;

    public BillingException(BillingErrorCode error) {
        // Passes a null cause, so getCause() returns null.
        this(error,null);
    }

    public BillingException(int error, String message) {
        this(new BillingErrorCode(error, message));
    }

    public BillingException(BillingErrorCode error, Exception t) {
        // error must be non-null, since its getMessage() is called here.
        super(error.getMessage(), t);
        this.error = error;
    }

    public BillingException(int error, String message, Exception t) {
        this(new BillingErrorCode(error, message), t);
    }

    public BillingErrorCode getError() {
        return error;
    }

}
