package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception for services that need an update.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
