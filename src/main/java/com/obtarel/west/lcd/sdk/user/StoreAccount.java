package com.obtarel.west.lcd.sdk.user;

/**
 * The user's account in the store the game was installed from.
 */
public class StoreAccount {

    /**
     * The stores a session can name.
     */
    public enum StoreType {
        GOOGLE, AMAZON, UNITY_EDITOR
    }

    protected StoreType storeType;
    protected String storeUserId;
    protected String advertisingId;
    protected String token;

    protected StoreAccount() {
    }

    public String getStoreUserId() {
        return storeUserId;
    }
}
