// Stand-in for Google Play Billing (com.android.billingclient), a closed store service this machine cannot reach.
// It answers as a store where nothing has been bought: no purchases, no products, no purchase flow.
// Only a test's own call (setStore) makes it offer products and end a purchase flow with a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A client of a store that sells nothing to this user: the connection is made at once, the owned
 * purchases are none, every product is unavailable and a purchase flow cannot start. Listeners are
 * answered on the caller's thread before the call returns, except the purchase flow's, which is
 * answered later on the main thread, when the store's own screen would close.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    /** What the store offers and what a purchase flow ends with: nothing unless a test set it. */
    private static List<SkuDetails> offered = Collections.emptyList();
    private static List<Purchase> sold = Collections.emptyList();
    /** The purchases flows have ended with: this user's owned purchases. */
    private static final List<Purchase> owned = new ArrayList<>();

    /**
     * For tests only: the products the store offers, and for each product the purchase (as the
     * store would have signed it) that a purchase flow of it ends with. Empty lists give back a
     * store that sells nothing; the owned purchases are forgotten.
     */
    public static synchronized void setStore(List<SkuDetails> products, List<Purchase> purchases) {
        offered = new ArrayList<>(products);
        sold = new ArrayList<>(purchases);
        owned.clear();
    }

    private static String productId(String json) {
        try {
            return new JSONObject(json).optString("productId");
        } catch (Exception e) {
            return "";
        }
    }

    private PurchasesUpdatedListener listener;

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

        private PurchasesUpdatedListener listener;

        /** Purchases made through a flow are reported to the listener. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener set, which the library's build() refuses with
         * IllegalArgumentException.
         */
        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            return client;
        }
    }

    private boolean ready;

    private BillingClient() {
    }

    /**
     * The context is ignored, while the library's build() throws IllegalArgumentException for a
     * null context.
     */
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

    /**
     * skuType is ignored: every owned purchase is returned whatever type is asked, whereas the
     * library answers only purchases of that type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), Collections.<Purchase>emptyList());
            return;
        }
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * Answers even when not connected, where the library gives SERVICE_DISCONNECTED; the SKU type
     * is ignored too.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails product : offered) {
                if (params.getSkusList().contains(productId(product.getOriginalJson()))) {
                    details.add(product);
                }
            }
        }
        if (details.isEmpty()) {
            Log.i(TAG, "No product is offered: " + params.getSkusList());
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Products are not available"), Collections.<SkuDetails>emptyList());
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * A flow of an offered product ends with its purchase, or is cancelled when the store has none
     * for it; a product not offered cannot be bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Readiness is not checked, unlike the library, which returns SERVICE_DISCONNECTED when
        // not connected.
        String product = params.getSkuDetails() == null ? "" : productId(params.getSkuDetails().getOriginalJson());
        Purchase purchase = null;
        boolean isOffered = false;
        synchronized (BillingClient.class) {
            for (SkuDetails offer : offered) {
                isOffered |= product.equals(productId(offer.getOriginalJson()));
            }
            for (Purchase candidate : sold) {
                if (product.equals(productId(candidate.getOriginalJson()))) {
                    purchase = candidate;
                }
            }
            if (isOffered && purchase != null && !owned.contains(purchase)) {
                owned.add(purchase);
            }
        }
        if (!isOffered) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available");
        }
        final BillingResult result = purchase != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not completed");
        final List<Purchase> purchases = purchase != null ? Collections.singletonList(purchase) : null;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Always ITEM_NOT_OWNED, even for a purchase this stub's flow put in owned, where the library
     * answers OK.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken()));
    }
}
