package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception for services that are not installed.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
