/*
 * Application hooks for the tour app. At init it registers model types, share providers and a
 * forced tablet layout. At start it loads config and theme, queries in-app prices, primes
 * downloads and opens the first screen, either the rental splash or home. It also resolves
 * custom-scheme stop URIs, opens http links in the in-app browser, and restarts the whole process
 * to reset a rental device. The static config and downloader are shared by every caller, and
 * isRestarted plus the IS_RESTART extra carry a reset from resetRentalApp into the next onStart.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.RentalActivity;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.WebIAPState;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMCameraConfig;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.acoustiguidemobile.data.BuildConfigUtil;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TimedStopLauncher;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.loader.AMLoaderMediator;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.share.FacebookProvider;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ProviderFactory;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.TwitterProvider;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.NotificationUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutourApp extends IAutourApp {
    public static final String IS_RESTART = "com.brisalio.autour.IS_RESTART";
    /**
     * Shared static config: supplies the share-provider keys and the site identifier that forms
     * the custom URI scheme in getStopsForUri.
     */
    private static final AutourConfig config = new AutourConfig();
    private static final TourDownloader tourDownloader = new TourDownloader();

    @Override
    public AutourConfig getConfig() {
        return config;
    }

    public static TourDownloader getTourDownloader() {
        return tourDownloader;
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        Datastore.registerStopMapLookup();

        // Registers model types with the datastore; "am_advert" records are mapped to AMAdModel
        // through an explicit type-name override instead of a register() call.
        QuizModel.register();
        QuestionModel.register();
        AMHomeModel.register();
        AMAppInfo.register();
        Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
        AMCameraConfig.register();

        ShareCentre.setProviderFactory(new ProviderFactory() {
            @Override
            public IShareProvider createProviderFromName(Activity activity, String name) {
                // Only the exact names "Twitter" and "Facebook" get custom providers; any other
                // name falls through to the default factory.
                if ("Twitter".equals(name))
                    return new TwitterProvider(activity, config.getTwitterKey(), config.getTwitterSecret());
                else if ("Facebook".equals(name))
                    return new FacebookProvider(activity, config.getFacebookAppId());
                return super.createProviderFromName(activity, name);
            }
        });

        // Clears only the size bits with SCREENLAYOUT_SIZE_MASK, then ORs in XLARGE, so other
        // screenLayout bits survive; a LARGE (3) size becomes XLARGE (4).
        if (Platform.isTabletDevice(context))
            context.getResources().getConfiguration().screenLayout =
                    (context.getResources().getConfiguration().screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Resets per-user state (alerts, autoplay, favorites, visit and trigger prefs, quiz answers,
     * HTML prefs) and restores the font size to the configured default; used by onStart when a
     * rental device comes back from a reset.
     */
    public static void clearUserData(Context context) {
        InAppAlerts.resetLastAlertID(context);
        HomeActivity.clearAutoplay();
        HomeActivity.setFontSize(context, AMConfig.FontSizes.fromString(AMConfig.getDefaultTextSize()));
        Favorites.clearFavorites();
        TourData.deleteVisitStatusPref(context);
        LocationPopupManager.reset();
        TourData.deleteAutoTriggerPref(context);
        QuizModel.deletePref(context);
        QuestionModel.deletePref(context);
        HtmlActivity.deletePref(context);
    }

    @Override
    public boolean onStart(Autour autour) {
        AMConfig.loadAppConfigFile();
        AMConfig.loadAppThemeFile();
        ArrayList<String> productIds = TourData.allProductIDs();
        // The unlock-all id is queried only when there are two or more tour products; with one or
        // none, only those ids are priced.
        if(productIds.size() > 1)
            productIds.add(AMInAppProduct.unlockAllProductID);

        // The web state provider is installed before queryPrices runs, so that provider is in
        // place for the price query.
        if(BuildConfigUtil.getInAppProductProvider(autour) == BuildConfigUtil.InAppProductProvider.WEB)
            InAppProduct.setStateProvider(new WebIAPState());

        InAppProduct.queryPrices(productIds);

        AMSearchDb.ensureStopAndAdFts0(autour);
        tourDownloader.prime();
        AMHomeModel.reset();
        AMCameraConfig.reset();
        GroupGuideManager.get();
        TimedStopLauncher.forceReload();
        try {
            // Logs the active snapshot as "changeID:name"; any exception here is ignored so
            // startup continues.
            TristanLogger.set("TRISTAN_ACTIVE_SNAPSHOT_ID",
                    String.format("%s:%s", Pack.activePack().getChangeID(), Pack.activePack().name));
        } catch (Exception ignored) {

        }
        // Screens are launched only when appStartedCallback returns true, but onStart returns true
        // either way.
        if (autour.appStartedCallback()) {
            Device device = Datastore.get_active_device();

            Intent intent = null;
            Bundle extras = autour.getIntent().getExtras();
            // The rental splash runs at most once until resetRentalApp clears the flag through
            // resetRentalSplash.
            if (device.is_rental() && !RentalActivity.hasShownRentalSplash()) {

                // After a rental reset, clear the previous user's data
                if (isRestarted || (extras != null && extras.getBoolean(IS_RESTART, false))) {
                    TristanLogger.log("RENTAL DEVICE - Clearing user data");
                    clearUserData(autour);
                }

                // The splash flag is set even when no header image is found, so a missing image
                // leads to home without retrying the splash. Example: no jpg falls back to png; if
                // neither exists, intent stays null and HomeActivity opens.
                if (device.is_cache_all()) {
                    RentalActivity.setHasShownRentalSplash(true);

                    File headerFile = Datastore.getFile("rental_header.jpg");
                    if (headerFile == null)
                        headerFile = Datastore.getFile("rental_header.png");

                    if (headerFile != null && headerFile.exists()) {
                        intent = new Intent(autour, RentalActivity.class);
                        intent.putExtra("EXTRA_IMAGE_PATH", headerFile.getAbsolutePath());
                    }
                }
            }
            if (intent == null) {
                intent = new Intent(autour, HomeActivity.class);
            }
            autour.startActivity(intent);
            // In-app alerts are shown only once the Alerts permission is granted.
            if (PermissionUtil.checkSelfPermissions(autour, PermissionUtil.PermissionType.Alerts)) {
                InAppAlerts.popAlert(autour);
            }
            BackgroundMediaHandler.init(autour, 2, autour.getResources().getString(com.brisalio.acoustiguidemobile.R.string.app_name));
            NotificationUtil.createNotificationChannels(autour);
        }
        return true;
    }

    @Override
    public void onStop(Autour autour) {
        // Media and in-app purchase helpers are torn down after the base stop handling.
        super.onStop(autour);
        BackgroundMediaHandler.cleanup();
        InAppProduct.cleanup();
    }

    @Override
    public LoaderMediator createLoaderMediator() {
        return new AMLoaderMediator();
    }


    /**
     * Accepts "x-autour-<siteIdentifier>://stop/42", which returns stop 42 only if that id is a
     * Stop with a language version, and "...://stop-code/A1", which returns all stops with that
     * code. Any other scheme, host or segment count gives an empty list. A non-numeric stop id
     * makes Long.parseLong throw out of this method.
     */
    public static List<Stop> getStopsForUri(String uriString) {
        Uri u = Uri.parse(uriString);
        if (u != null && u.getScheme() != null && u.getScheme().equals("x-autour-" + config.getSiteIdentifier())) {
            List<String> segments = u.getPathSegments();
            if ("stop".equals(u.getHost()) && segments.size() == 1) {
                long id = Long.parseLong(segments.get(0), 10);
                if (Datastore.typeFor(id) == Stop.class) {
                    if (Datastore.getVersionById(id, Stop.class).hasLanguage()) {
                        return Collections.singletonList(Datastore.getStopById(id));
                    }
                }
            } else if ("stop-code".equals(u.getHost()) && segments.size() == 1) {
                return Datastore.lookupStopsByCode(segments.get(0));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Any scheme starting with "http" (http or https) opens InAppBrowser and returns true. A URL
     * without a scheme makes getScheme return null; the exception is logged and false is returned,
     * as for other schemes.
     */
    public static boolean launchUri(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().startsWith("http")) {
                Intent intent = new Intent(context, InAppBrowser.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
                return true;
            } 
        }
        catch(Exception e) {
            TristanLogger.error(e);
        }
        return false;
    }

    @Override
    public boolean resetConfiguration(Activity activity, Configuration cfg) {
        // On tablets, force the layout to extra large.
        boolean result = super.resetConfiguration(activity, cfg);
        // Same mask-and-OR rewrite as onInit, applied only when the size is not already XLARGE on
        // a tablet; result becomes true so the caller knows cfg was changed.
        if(((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
                && Platform.isTabletDevice(activity)) {

            cfg.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
            cfg.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
            result = true;
        }
        return result;
    }


    /*
     Rental Helper Functions
    */

    protected static boolean isRestarted = false;

    /**
     * Tears the session down in order: ends the analytics session, flushes and logs, leaves
     * single-app mode, stops anti-theft, video sync and group guide, and clears the splash flag.
     * Then it schedules a relaunch and kills the process.
     */
    public static void resetRentalApp() {

        isRestarted = true;

        Analytics.rentalSessionEnd();
        TristanLogger.flush();
        TristanLogger.log("RENTAL DEVICE - Resetting app");
        AdminReceiver.disableSingleAppMode(AutourApplication.getInstance().getForegroundActivity());
        AntiTheftManager.get().stop();
        AMVideoSyncManager.get().stop();
        GroupGuideManager.get().stop(AutourApplication.getInstance().getApplicationContext());

        RentalActivity.resetRentalSplash();

        Context context = Autour.getAndroidApplication();
        Intent i = new Intent(context, Autour.class);
        // Both restart extras are set; onStart reads IS_RESTART to clear the previous user's data.
        i.putExtra("com.brisalio.autour.RESTART_APP", true);
        i.putExtra(IS_RESTART, true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartIntent;
        // PendingIntent.FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            restartIntent = PendingIntent.getActivity(Autour.getAndroidApplication(), 1, i, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            restartIntent = PendingIntent.getActivity(Autour.getAndroidApplication(), 1, i, 0);
        }
        // After 500 ms, an RTC alarm set 1 ms ahead fires restartIntent, and System.exit(0) ends
        // the process, so Autour is relaunched in a fresh process with all static state reset.
        new Handler().postDelayed(() -> {
            AlarmManager mgr = (AlarmManager) Autour.getAndroidApplication().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, restartIntent);
            System.exit(0);
        }, 500);
    }


}
