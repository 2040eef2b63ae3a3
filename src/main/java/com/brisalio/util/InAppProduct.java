/*
 * Keeps a static registry of products by store id and one state provider that answers for all of
 * them. queryPrices registers ids and then forwards them, and each instance asks the provider for
 * its purchase state, its price and its purchase flow. The provider becomes the Google Play one on
 * first use unless setStateProvider ran before, and cleanup ends its connection and forgets
 * everything. The Google provider connects on demand, queues requests until setup finishes, and
 * records verified purchases and store prices that the getters read afterwards.
 */
package com.brisalio.util;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * An in-app product, known by its store id once queryPrices has been asked about it. Whether it is
 * bought, and its price, come from the state provider: Google Play Billing unless another provider
 * is set before queryPrices.
 */
public class InAppProduct {

    /**
     * Where purchases and prices come from.
     */
    public interface StateProvider {
        /** Asks the store about these products; the answers arrive later. */
        void queryPrices(List<String> productIds);

        boolean isPurchased(String productId);

        /** The store's display price, or null while it is unknown or the product is not offered. */
        @Nullable
        String getPrice(String productId);

        void purchase(Activity activity, String productId);
    }

    /**
     * Guarded by the class lock; only queryPrices fills it and only cleanup empties it.
     */
    private static final Map<String, InAppProduct> products = new HashMap<>();
    /**
     * Null until it is first needed or set; cleanup resets it, so the next use builds a new Google
     * Play provider.
     */
    @Nullable
    private static StateProvider stateProvider;

    private final String productId;

    private InAppProduct(String productId) {
        this.productId = productId;
    }

    /**
     * Null for an id that queryPrices was never given.
     */
    @Nullable
    public static synchronized InAppProduct fromID(String productId) {
        return products.get(productId);
    }

    public static synchronized void setStateProvider(StateProvider provider) {
        stateProvider = provider;
    }

    /**
     * Every id given becomes a known product at once, so it counts as not bought until the store
     * says otherwise.
     */
    public static synchronized void queryPrices(List<String> productIds) {
        for (String id : productIds) {
            // Existing instances are kept, so fromID keeps returning the same object for an id.
            if (!products.containsKey(id)) {
                products.put(id, new InAppProduct(id));
            }
        }
        // The provider gets a copy because its queries may run later, while the caller's list may
        // change in the meantime.
        provider().queryPrices(new ArrayList<>(productIds));
    }

    /**
     * Ends the store connection and forgets the products and the provider.
     */
    public static synchronized void cleanup() {
        // Only the Google Play provider holds a connection to end; any other provider is simply
        // dropped.
        if (stateProvider instanceof GooglePlayState) {
            ((GooglePlayState) stateProvider).client.endConnection();
        }
        stateProvider = null;
        products.clear();
    }

    private static synchronized StateProvider provider() {
        // The first call, from any static or instance method, builds the Google Play client;
        // setStateProvider has to run before that to keep it from being built.
        if (stateProvider == null) {
            stateProvider = new GooglePlayState();
        }
        return stateProvider;
    }

    public boolean isPurchased() {
        // With the Google Play provider this is false until a verified purchase of this id has
        // been recorded.
        return provider().isPurchased(productId);
    }

    @Nullable
    public String getPrice() {
        return provider().getPrice(productId);
    }

    public void purchase(Activity activity) {
        provider().purchase(activity, productId);
    }

    /**
     * A provider that keeps what its store told: the products bought and their prices.
     */
    public abstract static class RecordedState implements StateProvider {
        /**
         * Synchronized collections, because store callbacks fill them while the getters may read
         * them at any time.
         */
        protected final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());
        protected final Map<String, String> prices = Collections.synchronizedMap(new HashMap<String, String>());

        @Override
        public boolean isPurchased(String productId) {
            return purchased.contains(productId);
        }

        @Nullable
        @Override
        public String getPrice(String productId) {
            return prices.get(productId);
        }
    }

    /**
     * Google Play Billing. A purchase counts only when its signature verifies against the app's
     * store key.
     */
    private static class GooglePlayState extends RecordedState implements PurchasesUpdatedListener, BillingClientStateListener {
        /**
         * The listener is this object, so purchase results arrive in onPurchasesUpdated.
         */
        private final BillingClient client = BillingClient.newBuilder(Autour.getAndroidApplication())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        /**
         * Requests waiting for setup to finish, guarded by this object's lock.
         */
        private final List<Runnable> waiting = new ArrayList<>();

        private synchronized void whenConnected(Runnable request) {
            // A ready client runs the request at once on the caller's thread; otherwise the
            // request is queued and a connection is started.
            if (client.isReady()) {
                request.run();
            } else {
                waiting.add(request);
                client.startConnection(this);
            }
        }

        @Override
        public synchronized void onBillingSetupFinished(BillingResult result) {
            // The list is copied and cleared before anything runs, so a failed setup drops its
            // requests instead of keeping them for the next attempt.
            List<Runnable> requests = new ArrayList<>(waiting);
            waiting.clear();
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                TristanLogger.log("Billing unavailable: " + result.getDebugMessage());
                return;
            }
            for (Runnable request : requests) {
                request.run();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Only logged; the next whenConnected sees that the client is not ready and connects
            // again.
            TristanLogger.log("Billing service disconnected");
        }

        @Override
        public void queryPrices(final List<String> productIds) {
            whenConnected(() -> {
                // Purchases and prices are asked for separately and may come back in either order.
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
                    // A failed query leaves the purchases recorded earlier untouched.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            addPurchase(purchase);
                        }
                    }
                });
                client.querySkuDetailsAsync(skuParams(productIds), (result, details) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        TristanLogger.log("Products unavailable: " + result.getDebugMessage());
                        return;
                    }
                    for (SkuDetails detail : details) {
                        // The id and the price come from the detail's original JSON; a missing
                        // field becomes an empty string, and a detail whose JSON does not parse is
                        // skipped.
                        JSONObject json = json(detail.getOriginalJson());
                        if (json != null) {
                            prices.put(json.optString("productId"), json.optString("price"));
                        }
                    }
                });
            });
        }

        @Override
        public void purchase(final Activity activity, String productId) {
            // The billing flow needs the product's details, so they are fetched first; an empty
            // answer means the store does not offer this id.
            whenConnected(() -> client.querySkuDetailsAsync(skuParams(Collections.singletonList(productId)), (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    TristanLogger.log("Product " + productId + " unavailable: " + result.getDebugMessage());
                    return;
                }
                // Only the start of the flow is checked here; its outcome arrives later in
                // onPurchasesUpdated.
                BillingResult flow = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
                if (flow.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    TristanLogger.log("Purchase of " + productId + " could not start: " + flow.getDebugMessage());
                }
            }));
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
            // Cancelled or failed updates, and a null list, are ignored.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    addPurchase(purchase);
                }
            }
        }

        private void addPurchase(Purchase purchase) {
            JSONObject json = json(purchase.getOriginalJson());
            // A purchase counts only if its JSON parses and its signature verifies; otherwise it
            // is logged by order id and not recorded.
            if (json == null || !verify(purchase.getOriginalJson(), purchase.getSignature())) {
                TristanLogger.log("Purchase not verified: " + purchase.getOrderId());
                return;
            }
            // The id is read from the signed JSON itself.
            purchased.add(json.optString("productId"));
            // An unacknowledged purchase is acknowledged here, and the outcome is only logged; the
            // product is recorded either way.
            if (!purchase.isAcknowledged()) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> TristanLogger.log("Purchase acknowledged: " + result.getResponseCode()));
            }
        }

        private static SkuDetailsParams skuParams(List<String> productIds) {
            // Queries the in-app type, not subscriptions.
            return SkuDetailsParams.newBuilder().setSkusList(productIds).setType(BillingClient.SkuType.INAPP).build();
        }

        @Nullable
        private static JSONObject json(String text) {
            // Any parse failure is reported to the logger and gives null.
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                TristanLogger.error(e);
                return null;
            }
        }

        /**
         * SHA1withRSA over the purchase JSON, against the Base64 X.509 key of the app's config.
         */
        private static boolean verify(String data, String signature) {
            String key = AutourActivityBase.getConfig().getIAPPublicKey();
            // With no configured key, or an unsigned purchase, nothing verifies, so no purchase is
            // recorded.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
                return false;
            }
            try {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(publicKey);
                // The JSON is checked as given; getBytes uses the platform's default charset.
                verifier.update(data.getBytes());
                return verifier.verify(Base64.decode(signature));
            } catch (Exception e) {
                TristanLogger.error(e);
                return false;
            }
        }
    }
}
