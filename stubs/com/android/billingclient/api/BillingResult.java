// Stand-in for Google Play Billing (com.android.billingclient), a closed store service this machine cannot reach.
// It answers as a store where nothing has been bought: no purchases, no products, no purchase flow.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
