package com.jalvivio.client.android.api.exception;

import java.util.Date;

/**
 * Thrown when the customer is already checked in at the store. It carries the number and
 * expiration of the check-in that is still running.
 */
public class PxAlreadyCheckedInException extends Exception {

    private static final long serialVersionUID = 1L;

    private String mShortCardNumber;
    private Date mExpiration;

    /**
     * @param message         the server's message
     * @param shortCardNumber the number of the running check-in
     * @param expiration      when the running check-in ends
     */
    public PxAlreadyCheckedInException(String message, String shortCardNumber, Date expiration) {
        super(message);
        this.mShortCardNumber = shortCardNumber;
        this.mExpiration = expiration;
    }

    public String getShortCardNumber() {
        return mShortCardNumber;
    }

    public Date getExpiration() {
        return mExpiration;
    }
}
