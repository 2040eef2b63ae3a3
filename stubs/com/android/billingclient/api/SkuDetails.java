// Stand-in for Google Play Billing (com.android.billingclient), a closed store service this machine cannot reach.
// It answers as a store where nothing has been bought: no purchases, no products, no purchase flow.
package com.android.billingclient.api;

/** A product as the store describes it, in the store's JSON. */
public class SkuDetails {
    private final String originalJson;

    /**
     * Unlike the library's, this constructor neither parses the JSON nor throws JSONException.
     */
    public SkuDetails(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
