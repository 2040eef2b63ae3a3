/*
 * Both entry points end in refresh, which runs on its own thread, asks the payment server for this
 * device's state and merges it into the inherited purchased and prices collections. purchase opens
 * the page and then waits for two foreground activities in turn, refreshing when the second one
 * appears. If that refresh adds a purchase, the returning activity is recreated on its UI thread.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApplication;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Purchases made on the payment web page. The page (&lt;payment base&gt;?product=..&amp;device=..)
 * opens in InAppBrowser and ends by going to the server's /close; the payment server keeps what
 * this device bought and the prices, and answers them at &lt;payment base&gt;/state?device=.. as
 * {"purchased":[ids], "prices":{id:price}}. The state is asked at start and again when the screen
 * under the payment page returns.
 */
public class WebIAPState extends InAppProduct.RecordedState {

    @Override
    public void queryPrices(List<String> productIds) {
        // The ids are not used: the server's whole state is fetched, and since no context is
        // given, nothing is recreated afterwards.
        refreshInBackground(null);
    }

    @Override
    public void purchase(Activity activity, String productId) {
        // The same device id goes into the page and into the state query, which links a purchase
        // made on the page to this device's state.
        InAppBrowser.start(activity, Uri.parse(paymentBase()).buildUpon()
                .appendQueryParameter("product", productId)
                .appendQueryParameter("device", Platform.getDeviceID())
                .build().toString());
        // The payment page comes to the front first; when the screen under it is back, the page
        // has closed. That screen showed the product for sale: it is made again if it was bought.
        AutourApplication.getInstance().registerOneTimeForegroundActivityListener(page ->
                AutourApplication.getInstance().registerOneTimeForegroundActivityListener(back -> refreshInBackground(back)));
    }

    private void refreshInBackground(@Nullable Context back) {
        // A new thread per call keeps the network request off the UI thread; only the recreate is
        // posted back to it.
        new Thread(() -> {
            if (refresh() && back instanceof Activity) {
                ((Activity) back).runOnUiThread(((Activity) back)::recreate);
            }
        }, "WebIAPState").start();
    }

    /**
     * True when the answer adds a purchase.
     */
    private boolean refresh() {
        // Stays false when the request or the parsing fails, so a failed refresh never recreates a
        // screen.
        boolean bought = false;
        try {
            URL state = new URL(Uri.parse(paymentBase()).buildUpon().appendPath("state")
                    .appendQueryParameter("device", Platform.getDeviceID()).build().toString());
            HttpURLConnection connection = (HttpURLConnection) state.openConnection();
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                // The body is read whole as UTF-8 before parsing. The finally block disconnects
                // even when reading throws, for example on an HTTP error status.
                answer = new JSONObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            JSONArray ids = answer.getJSONArray("purchased");
            for (int i = 0; i < ids.length(); i++) {
                // |= keeps bought true once any add reports a change, and the loop still adds
                // every id.
                bought |= purchased.add(ids.getString(i));
            }
            JSONObject priceList = answer.getJSONObject("prices");
            for (Iterator<String> it = priceList.keys(); it.hasNext(); ) {
                String id = it.next();
                // A price replaces any earlier one for the same id; ids absent from the answer
                // keep their old price.
                prices.put(id, priceList.getString(id));
            }
        } catch (Exception e) {
            // Ids merged before a failure stay merged, and the returned bought still counts them.
            TristanLogger.warn(e, "WebIAPState - purchase state unavailable");
        }
        return bought;
    }

    private static String paymentBase() {
        return AutourActivityBase.getConfig().getPaymentURLBase();
    }
}
