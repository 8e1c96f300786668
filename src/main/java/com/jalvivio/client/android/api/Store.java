package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A store the customer can see on the map and check in to.
 */
public class Store implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mCode;
    private String mName;
    private Address mAddress;
    private double mLatitude;
    private double mLongitude;

    /**
     * @param code      the store code the check-in server knows the store by
     * @param name      the name shown to the customer
     * @param address   postal address and phone
     * @param latitude  position on the map
     * @param longitude position on the map
     */
    public Store(String code, String name, Address address, double latitude, double longitude) {
        this.mCode = code;
        this.mName = name;
        this.mAddress = address;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public Address getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
