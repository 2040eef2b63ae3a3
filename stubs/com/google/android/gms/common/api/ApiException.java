// Stand-in for Google Play services common API (com.google.android.gms.common.api), part of the closed Play services.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * This takes a message, while the library's constructor takes a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
