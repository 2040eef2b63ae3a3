/*
 * Shows an HTML page in a WebView whose chrome, orientation and link handling depend on a Style
 * passed in the launching Intent, with a local HTTP server on the loopback address that serves
 * relative content paths and stop image saves. onCreate reads the extras, sets up the header and
 * footer for the style, registers the server delegates and a JavaScript bridge object, then
 * loadURL turns a relative path into a server URL and loads it. The WebViewClient records each
 * page URL as it starts, drives the refresh spinner and back/forward buttons in FullControls
 * style, and sends some links to other apps. Page scripts call the bridge on a non-UI thread, and
 * most bridge methods first check that the current page shares an origin with the server or the
 * requested content. The server runs between onResume and onPause.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.WebPreferences;
import com.brisalio.acoustiguidemobile.controller.WebViewRequestServerDelegate;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedLinearLayout;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.LinearTourStopNavigatorView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.FileRequestServerDelegate;
import com.brisalio.network.TristanWebServer;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as an AGMLoaderMediatorDelegate, but ignores application record updates.
 */
public class HtmlActivity extends ActivityBase implements AGMLoaderMediatorDelegate {

    /**
     * Fixed port for the local server, used both when starting it and when building content URLs
     * and the origin that bridge calls accept.
     */
    private static final int WEB_PORT = 19354;
    private static final String WEB_HOST = "http://127.0.0.1";
    /**
     * First path segment of requests routed to the stop image saving delegate; only registered
     * when a stop is known.
     */
    private static final String WEBVIEW_SAVEIMAGE_PREFIX = "saveimage";
    /**
     * First path segment under which the file request delegate serves content, so a relative
     * EXTRA_LOADURL becomes a URL under this segment.
     */
    private static final String FILEREQUEST_PREFIX = "static";

    /**
     * Settings activity name used to tell whether an enabled spoken-feedback service counts as a
     * screen reader in getAccessibility.
     */
    private static final String TALKBACK_SETTING_ACTIVITY_NAME = "com.android.talkback.TalkBackPreferencesActivity";

    private WebView webView;

    private ThemedLinearLayout header;
    private ThemedLinearLayout footer;
    private View headerButtonSpacing;
    private ThemedTextView headerTitle;
    private ThemedImageView refreshButton;

    private Tour tour;
    private Stop stop;
    private Style style;
    private String title;
    /*package*/ String loadURL;
    private String loadedURL;
    /**
     * Written on the UI thread in onPageStarted and read from the bridge thread in
     * isPageFromContentOrigin, hence volatile.
     */
    private volatile String currentPageURL;

    /**
     * One bridge instance per activity, exposed to page scripts under the name acoustiguidemobile.
     */
    private final JS javascriptInterface = new JS(this);
    private TristanWebServer webServer;

    public static final String EXTRA_TOURID = "tourid";
    public static final String EXTRA_STOPID = "stopid";
    public static final String EXTRA_STYLE = "style";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LOADURL = "url";

    /**
     * Chosen from the launching Intent; updateUI, onBackPressed and the WebViewClient switch
     * behaviour on it, and getUriActions maps action names to it.
     */
    public enum Style {
        FullControls,
        InfoPage,
        FullScreen,
        FullScreenLandscape,
        FullScreenRotate;
    }

    /**
     * Methods marked JavascriptInterface are callable from page scripts and return JSON strings;
     * on any failure or a refused origin check they return an empty JSON object instead.
     */
    private static class JS {

        /**
         * Static, so one preferences store built from the application context is shared by every
         * activity instance in the process.
         */
        private static final WebPreferences webPreferences = Preferences.create(WebPreferences.class,Autour.getAndroidApplication());

        HtmlActivity context;
        ObjectMapper objectmapper;

        private JS(HtmlActivity context) {
            objectmapper = new ObjectMapper();
            this.context = context;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            // Messages from pages outside the allowed origins are dropped silently; unknown
            // message strings are also ignored.
            if (!context.isPageFromContentOrigin()) {
                return;
            }
            if(message.equals("close")){
                context.finish();
            } else if (message.equals("viewprofile")) {
                ScrapbookActivity.start(context);
                context.finish();
            } else if (message.equals("share")) {
                // Nothing is shared when no photo has been saved yet.
                File sharePhoto = AMScrapbook.currentScrapbook().lastSavedPhoto();
                if (sharePhoto != null) {

                    Intent shareIntent = ShareUtil.intentSend(StopHeaderView.getPost(null, null, true, false).getPostText("TAKE_PHOTO"), Uri.fromFile(sharePhoto));
                    context.startActivity(shareIntent);
                }

            } else if (message.equals("finalpage")) {
                // finalpage shows the stop navigator and reload hides it; hideStopNavigator moves
                // the change onto the UI thread because this method runs on the bridge thread.
                context.hideStopNavigator(false);

            }else if (message.equals("reload")) {
                context.hideStopNavigator(true);

            }
        }

        @JavascriptInterface
        public String getLanguage() {
            return Datastore.get_language();
        }

        @JavascriptInterface
        public String getPlatform() {
            // Not origin checked; returns platform android and type tablet or handset.
            ObjectNode oNode = objectmapper.createObjectNode();
            try {
                oNode.put("platform", "android");
                oNode.put("type", (Platform.isTabletDevice(context) ? "tablet": "handset"));
                return objectmapper.writeValueAsString(oNode);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public String getAccessibility() {
            ObjectNode oNode = objectmapper.createObjectNode();
            try {
                // Scale is matched exactly against the configured sizes: equal to LARGE gives
                // large, equal to MEDIUM gives medium, and any other value, including in-between
                // scales, gives small.
                float fontScale = context.getResources().getConfiguration().fontScale;
                oNode.put("screen_reader", isScreenReaderActive());
                oNode.put("text_size", (fontScale == AMConfig.FontSizes.LARGE.getScale()) ? "large" : ((fontScale == AMConfig.FontSizes.MEDIUM.getScale()) ? "medium" : "small"));
                return objectmapper.writeValueAsString(oNode);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public String getTour() {
            // Empty object is returned when the origin check fails or when no tour was found for
            // the id in the Intent.
            ObjectNode oNode;
            if (!context.isPageFromContentOrigin()) {
                return new JSONObject().toString();
            }
            try {
                if(context.tour != null) {
                    oNode = objectmapper.convertValue(context.tour.byLanguage(), ObjectNode.class);
                    // Masks off the alpha byte and prints six upper-case hex digits, so a tour
                    // color of 0xFF336699 gives 336699.
                    oNode.put("color", String.format("%06X", (0xFFFFFF & TourData.tourColorByTour(context.tour))));
                    return objectmapper.writeValueAsString(oNode);
                }
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public String getStop() {
            // Returns the stop's localized data as JSON, or an empty object when the origin check
            // fails or no stop was resolved.
            if (!context.isPageFromContentOrigin()) {
                return new JSONObject().toString();
            }
            try {
                if(context.stop != null) {
                    return objectmapper.writeValueAsString(context.stop.byLanguage());
                }
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }
        
        @JavascriptInterface
        public String getNetworkStatus() {
            // Returns one of three plain strings, not JSON: wifi, unknown for any non-WiFi
            // connection, or unreachable with no connection.
            if(WebConnectionManager.hasNetworkConnection()){
                if(WebConnectionManager.isWiFi()){
                    return "wifi";
                } else {
                    return "unknown";
                }
            } else {
                return "unreachable";
            }
        }

        @JavascriptInterface
        public String getAppInfo() {
            // When AMAppInfo.get() returns null the localized fields are skipped but version,
            // revision, tag, snapshot and site id are still written.
            ObjectNode oNode = objectmapper.createObjectNode();
            if (!context.isPageFromContentOrigin()) {
                return new JSONObject().toString();
            }
            try {
                AMAppInfo appInfo = AMAppInfo.get();
                if(appInfo != null) {
                    oNode = objectmapper.convertValue(Util.byLanguage(appInfo.i18n), ObjectNode.class);
                    oNode.put("application", appInfo.application);
                    oNode.put("application_icon", appInfo.applicationIcon);
                    oNode.put("application_url", appInfo.applicationURL);
                }

                String versionName;
                try {
                    // Falls back to 1.0 when the package manager cannot find this package.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignore) {
                    versionName = "1.0";
                }

                oNode.put("version", versionName);
                oNode.put("revision", AutourActivityBase.getConfig().getApplicationRevision());
                oNode.put("git_tag", AutourActivityBase.getConfig().getBuildTag());

                Pack currentPack = Pack.activePack();
                // Snapshot is changeID:name of the active pack, for example 42:main, or an empty
                // string when no pack is active.
                String snapshotString = "";
                if(currentPack != null) {
                    snapshotString = String.format("%s:%s", currentPack.getChangeID(), currentPack.name);
                }
                oNode.put("snapshot", snapshotString);
                oNode.put("site_id", AutourActivityBase.getConfig().getSiteIdentifier());
                return objectmapper.writeValueAsString(oNode);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public String getUserProfile() {
            // Not origin checked; returns fixed name and location values written in this method,
            // not read from stored data.
            ObjectNode oNode = objectmapper.createObjectNode();
            try {
                oNode.put("name", "Alex Sample");
                oNode.put("location", "Barcelona, Spain");
                return objectmapper.writeValueAsString(oNode);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        @JavascriptInterface
        public String getDeviceTags() {
            ObjectNode oNode = objectmapper.createObjectNode();
            if (!context.isPageFromContentOrigin()) {
                return new JSONObject().toString();
            }
            try {
                // Any exception while reading the device, including when there is no active
                // device, is logged and an empty object is returned.
                Device device = Datastore.get_active_device();
                oNode.put("rental", device.is_rental());
                oNode.put("links", device.enabled_links());
                oNode.put("sharing", device.enabled_sharing());
                oNode.put("zoom", device.enabled_zoom());
                // Ads default to true when there is no current Application.
                oNode.put("ads", ((Application.getCurrent() == null) ? true : Application.getCurrent().enableAds()));
                oNode.put("dev_flag", device.get_dev_flag());
                oNode.put("gps_center_on", device.custom_gps_center());
                return objectmapper.writeValueAsString(oNode);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
            return new JSONObject().toString();
        }

        /**
         * True if any enabled spoken-feedback service reports the screen reader settings activity
         * name; false when accessibility is disabled or no service matches.
         */
        private boolean isScreenReaderActive() {
            boolean screenReaderActive = false;
            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager.isEnabled()) {
                List<AccessibilityServiceInfo> services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                for (AccessibilityServiceInfo service : services) {
                    if (TALKBACK_SETTING_ACTIVITY_NAME.equals(service.getSettingsActivityName())) {
                        screenReaderActive = true;
                    }
                }
            }
            return screenReaderActive;
        }

        @JavascriptInterface
        public boolean setWebPreference(String key, String value) {
            // Returns false without storing when the calling page is not from an allowed origin,
            // so scripts can tell a refused write from a stored one.
            if (!context.isPageFromContentOrigin()) {
                return false;
            }
            webPreferences.set(value, key);
            return true;
        }

        @JavascriptInterface
        public String getWebPreference(String key) {
            if (!context.isPageFromContentOrigin()) {
                return "";
            }
            // Missing keys and refused origins both give an empty string.
            return webPreferences.get("", key);
        }

        @JavascriptInterface
        public boolean clearWebPreferences() {
            if (!context.isPageFromContentOrigin()) {
                return false;
            }
            // Clears the whole store asynchronously with apply, for every key at once.
            webPreferences.get().edit().clear().apply();
            return true;
        }
    }

    @Override
    public void applicationRecordWasUpdated() {
        // Do nothing
    }

    /**
     * Maps action names to the Style each opens with; the returned map is immutable.
     */
    public static Map<String, Style> getUriActions() {
        return ImmutableMap.of(
                "html-navigation", Style.FullControls,
                "html", Style.InfoPage,
                "html-fullscreen", Style.FullScreen,
                "html-fullscreen-landscape", Style.FullScreenLandscape,
                "html-fullscreen-rotate", Style.FullScreenRotate
        );
    }

    /**
     * Clearing loadedURL forces loadURL to load again even when the requested URL equals the page
     * already shown.
     */
    protected void reloadURL(){
        loadedURL = null;
        loadURL();
    }

    @Override
    public void onBackPressed() {
        // Only FullControls steps back through WebView history; every other style, or FullControls
        // with no history, closes the activity.
        if(style.equals(Style.FullControls) && webView.canGoBack()){
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * title must be non-null because onCreate upper-cases it; null tourid or stopid leave the
     * extra out, and onCreate then looks up id 0.
     */
    public static void start(Context context,String title, String url, Style style, Long tourid, Long stopid) {
        Intent htmlIntent = new Intent(context, HtmlActivity.class);
        htmlIntent.putExtra(HtmlActivity.EXTRA_TITLE, title);
        htmlIntent.putExtra(HtmlActivity.EXTRA_LOADURL, url);
        htmlIntent.putExtra(HtmlActivity.EXTRA_STYLE, style);
        if(tourid != null){
            htmlIntent.putExtra(HtmlActivity.EXTRA_TOURID, tourid);
        }
        if(stopid != null){
            htmlIntent.putExtra(HtmlActivity.EXTRA_STOPID, stopid);
        }
        context.startActivity(htmlIntent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_html_info);

        // Title, style, tour and stop are read before updateUI, which depends on style and title.
        title = this.getIntent().getStringExtra(EXTRA_TITLE).toUpperCase();
        style = (Style)this.getIntent().getSerializableExtra(EXTRA_STYLE);
        // An absent tour or stop extra defaults to 0 for the lookup; the bridge methods and the
        // image delegate handle a null result.
        tour = Datastore.getTour(this.getIntent().getLongExtra(EXTRA_TOURID,0));
        stop = Datastore.getStopById(this.getIntent().getLongExtra(EXTRA_STOPID, 0));

        webView = (WebView) findViewById(R.id.web_content);
        header = (ThemedLinearLayout) findViewById(R.id.header);
        footer = (ThemedLinearLayout) findViewById(R.id.footer);
        
        LinearTourStopNavigatorView navigatorView = (LinearTourStopNavigatorView) findViewById(R.id.stop_navigator);
        navigatorView.setTourAndStop(tour, stop);

        refreshButton = (ThemedImageView) findViewById(R.id.refresh_button);
        headerButtonSpacing = findViewById(R.id.headerButtonSpacing);
        headerTitle = (ThemedTextView) findViewById(R.id.navbar_text);

        //Set up ui based on style
        updateUI();

        // The server is created here but started by loadURL at the end of onCreate or by onResume,
        // whichever runs first.
        webServer = new TristanWebServer(WEB_PORT);
        //Setup file serving prefix
        webServer.addDelegateWithPathPattern(FILEREQUEST_PREFIX, new FileRequestServerDelegate());
        //Setup image saving callback
        if(stop != null){
            // Delegate matches request paths starting with /saveimage and saves images against
            // this stop's uid.
            webServer.addDelegateWithURIPattern("^/"+ WEBVIEW_SAVEIMAGE_PREFIX, new WebViewRequestServerDelegate(stop.uid));
        }

        // Must be added before loadURL so scripts on the first page can reach the bridge.
        webView.addJavascriptInterface(javascriptInterface, "acoustiguidemobile");

        //Set webview settings
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        float fontScale = getResources().getConfiguration().fontScale;
        // Text zoom follows the system font scale, so a fontScale of 1.5 gives a zoom of 150
        // percent.
        webView.getSettings().setTextZoom((int)(100 * fontScale));
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With overview mode and a wide viewport, a scale of 1 lets the WebView start zoomed out
        // to fit the page width.
        webView.setInitialScale(1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go to an app-private directory named database.
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        //Enable chrome debug if apk is being debugged
        if ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) {
            // Remote debugging of page content is only turned on in builds marked debuggable.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before anything else so bridge calls made during this load are checked
                // against the new page.
                currentPageURL = url;
                super.onPageStarted(view, url, favicon);
                if(style.equals(Style.FullControls)){
                    // Hardware layer for the refresh icon while it spins; onPageFinished clears
                    // the animation.
                    refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    // Full turn per second around a pivot 31 by 24 dp from the icon's top-left
                    // corner, repeating until the page finishes.
                    RotateAnimation rotate = new RotateAnimation(0, 360, Platform.pxFromDp(31, HtmlActivity.this), Platform.pxFromDp(24, HtmlActivity.this));
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setInterpolator(new LinearInterpolator());
                    refreshButton.startAnimation(rotate);
                    updateFooter();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(style.equals(Style.FullControls)){
                    refreshButton.clearAnimation();
                    headerTitle.setText(view.getTitle());
                    updateFooter();
                }
                // Remembered so a later loadURL with the same URL does not reload it.
                loadedURL = url;
                // Background stays transparent until the first page finishes loading, then turns
                // white.
                webView.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if(style.equals(Style.FullControls)){
                    updateFooter();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // In any style but FullControls, http or https links not starting with WEB_HOST
                // open in another app; mailto and tel links open in another app in every style;
                // all others load in this WebView.
                if((!style.equals(Style.FullControls) && !url.startsWith(WEB_HOST) && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) || uri.getScheme().equals("mailto") || uri.getScheme().equals("tel")){
                    Device device = Datastore.get_active_device();
                    // With no active device links are allowed; otherwise the device's link setting
                    // decides, and a blocked link is simply not opened.
                    if(device == null || device.enabled_links()){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app on this device handles the link: the tap is dropped.
                            TristanLogger.error(e);
                        }
                    }
                }else{
                    view.loadUrl(url);
                }
                // Always true, because every URL is either handed to another app, dropped, or
                // loaded explicitly above.
                return true;
            }

            // Enables and highlights the previous and next buttons to match WebView history;
            // called on page start, each resource load and page finish.
            private void updateFooter(){
                if(style.equals(Style.FullControls)) {
                    if (webView == null) {
                        return;
                    }
                    findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
                    findViewById(R.id.next_button).setEnabled(webView.canGoForward());
                    findViewById(R.id.previous_button).setSelected(webView.canGoBack());
                    findViewById(R.id.next_button).setSelected(webView.canGoForward());
                }
            }
        });

        loadURL();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onBack(View view) {
        this.finish();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Restarted on each resume because onPause stops it.
        webServer.start();

        Analytics.pageViewedEventStart(title != null? title: "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops local serving while the activity is in the background; bridge calls still answer,
        // but server requests fail until onResume.
        webServer.stop();

        Analytics.pageViewedEventEnd();
    }

    @Override
    protected void onDestroy() {
        // Delegates are removed before the server reference is dropped.
        webServer.clearDelegatesFromHandler();
        webServer = null;
        loadedURL = null;
        super.onDestroy();
    }

    //region Navbar button callbacks

    public void onRefresh(View view){
        webView.reload();
    }

    public void onPrevious(View view){
        webView.goBack();
    }

    public void onNext(View view){
        webView.goForward();
    }

    //endregion

    private void updateUI(){
        // Only FullControls shows the footer and spacing and leaves the title to the page;
        // InfoPage shows the Intent title; the three FullScreen styles hide header and footer and
        // differ only in orientation.
        switch (style) {
            case FullControls:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                headerButtonSpacing.setVisibility(View.VISIBLE);
                headerTitle.setGravity(Gravity.CENTER);
                headerTitle.setPaddingRelative(0, headerTitle.getPaddingTop(), 0, headerTitle.getPaddingBottom());
                footer.setVisibility(View.VISIBLE);
                break;
            case InfoPage:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                headerTitle.setText(title);
                break;
            case FullScreen:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                header.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                break;
            case FullScreenLandscape:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                header.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                break;
            case FullScreenRotate:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                header.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                break;
        }
    }

    private void loadURL(){
        // Re-read from the Intent on each call, so reloadURL always returns to the starting URL,
        // not to the page the user navigated to.
        loadURL = getIntent().getStringExtra(EXTRA_LOADURL);
        if (loadURL == null) {
            return;
        }
        // Needed during onCreate, which runs before onResume starts the server.
        if (!webServer.isRunning()) {
            webServer.start();
        }
        // String.matches needs the whole string to match, so only values starting with http:,
        // https: or file: are kept as-is; tours/a.html becomes WEB_HOST, a colon, WEB_PORT, then
        // /static/tours/a.html.
        if (!loadURL.matches("(https?|file):.*")) {
            loadURL = String.format(Locale.US, "%s:%d/%s/%s", WEB_HOST, WEB_PORT, FILEREQUEST_PREFIX, loadURL);
        }
        // Skips the load when this URL is already the last finished page.
        if (!loadURL.equals(loadedURL)) {
            webView.loadUrl(loadURL);
        }
    }

    /**
     * Allows a page on the local server's origin or on the same origin as the requested content;
     * false before the first page starts or when no URL was given.
     */
    private boolean isPageFromContentOrigin() {
        String page = currentPageURL;
        String content = loadURL;
        if (page == null || content == null) {
            return false;
        }
        Uri pageUri = Uri.parse(page);
        // Base URI of the local server, built from WEB_HOST and WEB_PORT the same way loadURL
        // builds content URLs, so their origins match.
        return sameOrigin(pageUri, Uri.parse(String.format(Locale.US, "%s:%d/", WEB_HOST, WEB_PORT)))
                || sameOrigin(pageUri, Uri.parse(content));
    }

    private static boolean sameOrigin(Uri a, Uri b) {
        // Scheme compared ignoring case, host exactly, and port as returned by getPort, which is
        // -1 when absent, so a URL with :443 written out and one without it do not match.
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && TextUtils.equals(a.getHost(), b.getHost()) && a.getPort() == b.getPort();
    }

    private void hideStopNavigator(final boolean shouldHide) {
        // Bridge messages arrive off the UI thread, so the view change is posted to it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearTourStopNavigatorView navigatorView = (LinearTourStopNavigatorView) HtmlActivity.this.findViewById(R.id.stop_navigator);
                navigatorView.setNavigationBarHidden(shouldHide);
            }
        });

    }

    public static void deletePref(Context context) {
        // Clears the preferences file named after the WebPreferences class with a synchronous
        // commit, so the clear is finished when this returns.
        context.getSharedPreferences(WebPreferences.class.getCanonicalName(),Context.MODE_PRIVATE).edit().clear().commit();
    }
}
