package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Postal address and phone number of a store.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mStreet;
    private String mCity;
    private String mPhone;

    /**
     * @param street first address line
     * @param city   second address line (city, state and zip)
     * @param phone  phone number as given, or null when the store has none
     */
    public Address(String street, String city, String phone) {
        this.mStreet = street;
        this.mCity = city;
        this.mPhone = phone;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getCity() {
        return mCity;
    }

    public String getPhone() {
        return mPhone;
    }
}
