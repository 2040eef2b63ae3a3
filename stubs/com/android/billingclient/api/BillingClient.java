// Stand-in for Google Play Billing (com.android.billingclient), a closed store service this machine cannot reach.
// It answers as a store where nothing has been bought: no purchases, no products, no purchase flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;

/**
 * A client of a store that sells nothing to this user: the connection is made at once, the owned
 * purchases are none, every product is unavailable and a purchase flow cannot start. Listeners are
 * answered on the caller's thread before the call returns.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /** Purchases made through a flow would be reported to the listener; this store completes none. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), Collections.<Purchase>emptyList());
            return;
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), Collections.<Purchase>emptyList());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Log.i(TAG, "No product is offered: " + params.getSkusList());
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Products are not available"), Collections.<SkuDetails>emptyList());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken()));
    }
}
