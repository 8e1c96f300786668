package com.jalvivio.client.android.api;

/**
 * The check-in server's answer to a new check-in.
 */
public class CheckinReply {

    private String mShortCardNumber;
    private String mExpirationTime;

    /**
     * @param shortCardNumber the number the customer shows at the store
     * @param expirationTime  when the check-in ends, as "yyyy-MM-dd HH:mm:ss Z"
     */
    public CheckinReply(String shortCardNumber, String expirationTime) {
        this.mShortCardNumber = shortCardNumber;
        this.mExpirationTime = expirationTime;
    }

    public String getShortCardNumber() {
        return mShortCardNumber;
    }

    public String getExpirationTime() {
        return mExpirationTime;
    }
}
