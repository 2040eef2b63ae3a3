/*
 * Shows a web page inside the app in a WebView, with a navbar, a spinning refresh icon and
 * back/forward footer buttons. Callers use start(), which puts the URL and the optional tour and
 * stop ids into the intent. onCreate reads them back and treats the session as a web purchase when
 * the URL begins with the configured payment base. It then configures the WebView and loads the
 * page. The WebViewClient keeps navigation inside the view, passes mailto and tel links to other
 * apps, and keeps the footer in step with the page history. terminateWebView tears the view down
 * once and is shared by back, close and onDestroy.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.views.LinearTourStopNavigatorView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.util.Platform;

public class InAppBrowser extends ActivityBase {
    /**
     * Intent key for the page to open; the tour and stop ids use the plain keys "tourid" and
     * "StopId" set in start.
     */
    public static final String EXTRA_LOADURL = "url";
    String loadURL;
    private WebView webView;
    /**
     * Set when the start URL begins with the payment URL base; it switches the navbar to a
     * purchase title, lets a "/close" path end the activity and keeps page titles out of the
     * navbar.
     */
    public boolean isWebIAP = false;

    public static void start(Context context, String url) {
        start(context, url, null, null);
    }

    /**
     * Null ids are left out of the intent, so onCreate reads them back as 0.
     */
    public static void start(Context context, String url, Long tourId, Long stopId){
        Intent intent = new Intent(context, InAppBrowser.class);
        intent.putExtra(EXTRA_LOADURL, url);
	    if(tourId != null) {
		    intent.putExtra("tourid", tourId);
	    }
	    if(stopId != null){
		    intent.putExtra("StopId",  stopId);
	    }
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_in_app_browser);

        // The URL is dereferenced below with startsWith and no null check, so every caller must
        // supply one.
        String urlString = getIntent().getStringExtra(EXTRA_LOADURL);
        // Both footer buttons start disabled until updateFooter sees history to move through.
        findViewById(R.id.previous_button).setEnabled(false);
        findViewById(R.id.next_button).setEnabled(false);

        LinearTourStopNavigatorView stopNavigator = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);
        stopNavigator.setTourAndStop(getIntent().getLongExtra("tourid", 0), getIntent().getLongExtra("StopId", 0));

        if (urlString.startsWith(AutourActivityBase.getConfig().getPaymentURLBase())) {
            isWebIAP = true;
            ((TextView) findViewById(R.id.navbar_title)).setText(R.string.PURCHASE_TITLE);
            findViewById(R.id.navbar_subtitle).setVisibility(View.GONE);
        }

        webView = (WebView)findViewById(R.id.web_content);
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);
        // Text zoom follows the system font scale; for example, a fontScale of 1.5 gives 150
        // percent.
        webView.getSettings().setTextZoom((int) (getResources().getConfiguration().fontScale * 100));
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database storage goes into an app-private directory named "database".
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        final ImageView refreshButton = (ImageView) findViewById(R.id.refresh_button);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation is handled here, because the method always returns true: mail
                // and phone links go to another app, a purchase "/close" path closes the activity,
                // and anything else loads in this same view.
                Uri u = Uri.parse(url);
                if (u.getScheme().equals("mailto") || u.getScheme().equals("tel")) {
                    // Generic mailto: url scheme or generic tel: url scheme -- Launch the default app capable of handling emails/dialing phone numbers
                    Device device = Datastore.get_active_device();
                    // The link opens when there is no active device or when that device has links
                    // enabled; otherwise the tap does nothing.
                    if(device == null || device.enabled_links()) {
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(mailIntent);
                        } catch (ActivityNotFoundException ignore) {
                            // No app on this device handles the scheme: the tap is dropped.
                        }
                    }
                } else if (!isWebIAP || !u.getPath().equals("/close")) {
                    // Reached for normal browsing, or during a purchase for any path other than
                    // "/close".
                    view.loadUrl(url);
                } else {
                    // Ends the browser exactly as the close button does.
                    onClose(null);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The icon rotates once per second with no end until onPageFinished clears the
                // animation.
                refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // The pivot is given in absolute pixels from the icon's top-left corner.
                final RotateAnimation rotation = new RotateAnimation(0, 360, Platform.pxFromDp(31, InAppBrowser.this), Platform.pxFromDp(24, InAppBrowser.this));
                rotation.setDuration(1000);
                rotation.setRepeatCount(Animation.INFINITE);
                rotation.setInterpolator(new LinearInterpolator());
                refreshButton.startAnimation(rotation);
                Uri u = Uri.parse(url);
                // During a purchase the subtitle is hidden, so only normal browsing shows host
                // plus path, e.g. "example.org/help".
                if (!isWebIAP) {
                    ((TextView) findViewById(R.id.navbar_subtitle)).setText(u.getHost() + u.getPath());
                }
                updateFooter();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // The footer is also refreshed on each resource, so the buttons can change before
                // the page finishes.
                updateFooter();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshButton.clearAnimation();
                TextView titleText = ((TextView)findViewById(R.id.navbar_title));
                if (!isWebIAP) {
                    titleText.setText(view.getTitle());
                }
                // The analytics title is the fixed purchase title during a purchase, and otherwise
                // the page title, or an empty string when that is null.
                Analytics.externalPageViewedEventStart(isWebIAP ? titleText.getText().toString() : view.getTitle() == null ? "" : view.getTitle(), url);
                updateFooter();
            }

            private void updateFooter() {
                // The field is null after terminateWebView, so callbacks arriving late leave the
                // footer alone.
                if (webView != null) {
                    findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
                    findViewById(R.id.next_button).setEnabled(webView.canGoForward());
                    findViewById(R.id.previous_button).setSelected(webView.canGoBack());
                    findViewById(R.id.next_button).setSelected(webView.canGoForward());

                }
            }
        });



        webView.loadUrl(urlString);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; only with no history left does it close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            terminateWebView();
            super.onBackPressed();
        }
    }

    /**
     * The null check makes repeated calls harmless: after onClose, the later onDestroy finds no
     * view. The view is detached from its parent before it is destroyed. RESULT_OK is set on every
     * call.
     */
    private void terminateWebView() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        setResult(RESULT_OK);
    }

    public void onClose(View view) {
        terminateWebView();
        finish();
    }

    @Override
    protected void onDestroy() {
        terminateWebView();
        super.onDestroy();
    }

    public void onRefresh(View view) {
        webView.reload();
    }

    /**
     * updateFooter keeps this button disabled when there is no earlier page.
     */
    public void onPrevious(View view) {
        webView.goBack();
    }

    public void onNext(View view) {
        webView.goForward();
    }

    @Override
    protected void onStop() {
        // Ends the page-view event that onPageFinished started.
        Analytics.externalPageViewedEventEnd();
        super.onStop();

    }
}
