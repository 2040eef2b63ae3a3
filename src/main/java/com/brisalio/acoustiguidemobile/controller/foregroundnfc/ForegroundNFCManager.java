/*
 * Routes NFC foreground dispatch for the app's Activities through one lazily created instance.
 * start() rebuilds the set of tags enabled in AMConfig, looks up the NfcAdapter (left null without
 * NFC hardware or permission) and subscribes to power-connection changes; stop() drops the adapter
 * and unsubscribes. Activities call resume() and pause() from their lifecycle, and power changes
 * do the same for the current foreground Activity, so dispatch is on only while unplugged and only
 * for Activities that some tag lists. Incoming intents pass through processNFCIntent(), which
 * hands the URI to the first tag matching its scheme, host, last path segment and Activity class.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.AdminOptionsLaunchNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.AntiTheftDeactivateNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.AppInformationLaunchNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceLaunchGuideNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceLaunchGuidedVisitorNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceStopGuidedVisitorNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.GroupGuideLaunchReceiverNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.GroupGuideLaunchTransmitterNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.RentalDeviceCloseAppNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.SingleAppModeDeactivateNFCTag;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.PowerConnectionReceiver;
import com.brisalio.util.TristanLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the app detect NFC tags in the foreground while it is running. This must be started
 * before this singleton will resume/pause foreground NFC detection from the app's Activities.
 * This singleton also registers all of the app's enabled NFC tags.
 *
 * While the device is plugged in, resuming an Activity disables foreground dispatch.
 */

public class ForegroundNFCManager implements PowerConnectionReceiver.Listener {
    /**
     * Taken from the app config's foreground NFC scheme.
     */
    private static final String SCHEME = AutourActivityBase.getConfig().getForegroundNfcScheme();

    /**
     * Created on the first get() call and never reset by this class.
     */
    private static ForegroundNFCManager instance;

    public static ForegroundNFCManager get() {
        if (instance == null) {
            instance = new ForegroundNFCManager();
        }

        return instance;
    }

    /**
     * Store references of the app's target tags.
     */
    private Set<NFCTag> registeredTags = new HashSet<>();

    /**
     * If the phone has no NFC: null
     */
    private NfcAdapter nfcAdapter;

    /**
     * Start the foreground dispatcher. Then in every Activity's onResume() call resume() and in onPause() call pause().
     *
     * Here initialize the app's target tags, ensure the NFC Adapter is available, and set up to use the
     * PowerConnectionReceiver.
     */
    public void start() {
        // Stopping first means a repeated start() removes the earlier power listener before adding
        // it again and clears any adapter from the previous run.
        stop();

        // Clearing first makes the set hold only the tags enabled in the config at this call, not
        // those of earlier starts.
        registeredTags.clear();
        registerKnownNFCTags();

        TristanLogger.log("ForegroundNFCManager - Initializing.");
        // Returning here skips the adapter lookup and the power listener, so nfcAdapter stays null
        // and resume, pause and processNFCIntent all return early.
        if(registeredTags.size() == 0){
            TristanLogger.log("ForegroundNFCManager - No NFC tags are enabled (Enable them in AMConfig). ForegroundNFCManager will not run.");
            return;
        }

        // Same early exit when the configured scheme is null or only whitespace, since the filter
        // and the URI matching both depend on it.
        if(AutourActivityBase.getConfig().getForegroundNfcScheme() == null || AutourActivityBase.getConfig().getForegroundNfcScheme().trim().isEmpty()){
            TristanLogger.log("ForegroundNFCManager - FOREGROUND_NFC_SCHEME is empty. ForegroundNFCManager will not run.");
            return;
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(AutourApplication.getInstance().getApplicationContext());
        boolean appHasNFCPermission = PermissionUtil.checkSelfPermissions(AutourApplication.getInstance().getApplicationContext(), PermissionUtil.PermissionType.NFC);

        // Missing permission is treated like missing hardware; the listener is still added below,
        // but its callbacks reach methods that return at once on a null adapter.
        if(nfcAdapter == null || !appHasNFCPermission){
            nfcAdapter = null;
            TristanLogger.log("ForegroundNFCManager - Device has no NFC or app is missing permissions");
        }

        LoaderMediator.get().powerConnectionReceiver.addListener(this);
    }

    /**
     * Nulling the adapter is enough to turn dispatch and intent handling into no-ops;
     * registeredTags are kept until the next start().
     */
    public void stop() {
        nfcAdapter = null;
        LoaderMediator.get().powerConnectionReceiver.removeListener(this);
    }

    /**
     * Must be called from onPause(), because Android requires foreground dispatch to be disabled
     * before the Activity leaves the foreground.
     */
    public void pause(Activity activity) {
        TristanLogger.log("ForegroundNFCManager - Pause called from Activity " + activity.getLocalClassName() + ". Calling disableForegroundDispatch.");

        disableForegroundDispatch(activity);
    }

    public void resume(Activity activity) {
        boolean pluggedIn = LoaderMediator.get().powerConnectionReceiver.isPluggedIn();
        TristanLogger.log("ForegroundNFCManager - Resume called from Activity " + activity.getLocalClassName() + ". Device plugged in = " + pluggedIn);

        // While charging, resume actively disables dispatch instead of merely skipping the enable.
        if(pluggedIn){
            disableForegroundDispatch(activity);
        }else{
            enableForegroundDispatch(activity);
        }
    }

    /**
     * Register an actual NFCTag with this singleton.
     */
    public void registerNFCTag(NFCTag tag) {
        TristanLogger.log("ForegroundNFCManager - " + tag.getClass() + " registered.");

        registeredTags.add(tag);
    }

    /**
     * Call this from onNewIntent() of your Activity. An unregistered or inactive NFC Intent is
     * absorbed and nothing is done, but be sure to check the return value.
     *
     * @param intent The Intent from your Activity.onNewIntent(Intent intent) function
     * @param activity The Activity whose onNewIntent(Intent intent) received the Intent.
     * @return Returns true if this was an NFC Intent
     */
    public boolean processNFCIntent(Intent intent, Activity activity){
        // With no adapter, every intent is reported as non-NFC so the Activity handles it itself.
        if(nfcAdapter == null){
            return false;
        }

        if(intent != null && intentIsNFC(intent)){
            TristanLogger.log("ForegroundNFCManager - Processing NFC Intent '" + String.valueOf(intent.getData()) + "' from " + activity.getClass());
            Uri uri = intent.getData();

            // Only URIs whose scheme equals SCHEME are checked against tags; others fall through
            // to the unhandled log below.
            if (uri != null && SCHEME.equals(uri.getScheme())) {
                for (NFCTag tag : registeredTags) {
                    if (tag.getUriHost().equals(uri.getHost())) {
                        if (tag.inActivityClasses(activity.getClass())) {
                            // Only the last path segment is compared, so with scheme SCHEME, host
                            // "admin.options" and path "/x/launch" the segment "launch" matches
                            // AdminOptionsLaunchNFCTag when received by HomeActivity.
                            if (tag.getUriPath().equals(uri.getLastPathSegment())) {
                                TristanLogger.log("ForegroundNFCManager - Handing Intent to " + tag.getClass());
                                // A rejected request still returns true, because the intent was
                                // NFC and has been consumed.
                                if (!tag.handleRequest(uri, activity)) {
                                    TristanLogger.log("ForegroundNFCManager - Warning: NFCTag rejected Intent");
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            TristanLogger.log("ForegroundNFCManager - NFC Intent was NOT handled. Probably not registered or not enabled.");

            // NFC intents that match no tag also return true, so the caller must not treat them as
            // ordinary intents.
            return true;
        }

        return false;
    }

    /**
     * Each config flag adds its whole group: the enhanced-experience flag adds three tags, the
     * group-guide flag two, the others one each.
     */
    private void registerKnownNFCTags(){
        // Register tags here
        if(AMConfig.getNFCRentalDeviceCloseAppEnabled()){
            registerNFCTag(new RentalDeviceCloseAppNFCTag());
        }

        if(AMConfig.getNFCEnhancedExperienceLaunchEnabled()){
            registerNFCTag(new EnhancedExperienceLaunchGuideNFCTag());
            registerNFCTag(new EnhancedExperienceLaunchGuidedVisitorNFCTag());
            registerNFCTag(new EnhancedExperienceStopGuidedVisitorNFCTag());
        }

        if(AMConfig.getNFCGroupGuideLaunchEnabled()){
            registerNFCTag(new GroupGuideLaunchReceiverNFCTag());
            registerNFCTag(new GroupGuideLaunchTransmitterNFCTag());
        }

        if(AMConfig.getNFCAdminOptionsLaunchEnabled()){
            registerNFCTag(new AdminOptionsLaunchNFCTag());
        }

        if(AMConfig.getNFCAppInformationLaunchEnabled()){
            registerNFCTag(new AppInformationLaunchNFCTag());
        }

        if(AMConfig.getNFCAntiTheftDeactivateEnabled()){
            registerNFCTag(new AntiTheftDeactivateNFCTag());
        }

        if(AMConfig.getNFCSingleAppModeDeactivateEnabled()){
            registerNFCTag(new SingleAppModeDeactivateNFCTag());
        }
    }

    /**
     * Lets dispatch be enabled only in Activities that at least one tag accepts; for example
     * AdminOptionsLaunchNFCTag makes HomeActivity eligible.
     */
    private boolean activityInRegisteredTags(Class<? extends Activity> activityClass){
        for (NFCTag tag: registeredTags) {
            if(tag.inActivityClasses(activityClass)){
                return true;
            }
        }

        return false;
    }


    private PendingIntent getPendingIntentForActivity(Class<? extends Activity> activityClass){
        Context localContext = AutourApplication.getInstance().getApplicationContext();
        // SINGLE_TOP makes the tag intent reach the running Activity through onNewIntent() instead
        // of starting a new instance on top of it.
        Intent intent = new Intent(localContext, activityClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The intent is mutable because the system adds the tag data to it when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(localContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getActivity(localContext, 0, intent, 0);
        }
    }

    private IntentFilter[] getIntentFilterArray(){
        // Only NDEF messages whose URI uses SCHEME are requested, with no tech list.
        IntentFilter scheme = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        scheme.addDataScheme(SCHEME);

        return new IntentFilter[] { scheme };
    }

    private void enableForegroundDispatch(Activity activity){
        if(nfcAdapter == null){
            return;
        }

        if(activity == null){
            return;
        }

        if(!activityInRegisteredTags(activity.getClass())){
            return;
        }

        // NFC is asked to turn on by broadcast, and dispatch is enabled right away without waiting
        // for that change.
        if(!nfcAdapter.isEnabled()){
            TristanLogger.log("ForegroundNFCManager - NFC OFF, telling SGManager to enable it.");
            startStopNFC(true);
        }

        // Exceptions from the adapter, such as IllegalStateException when the Activity is not
        // resumed, are logged and swallowed so a lifecycle call never crashes.
        try{
            nfcAdapter.enableForegroundDispatch(activity, getPendingIntentForActivity(activity.getClass()), getIntentFilterArray(), null);
            TristanLogger.log("ForegroundNFCManager - Foreground dispatch enabled.");
        }catch (Exception e){
            TristanLogger.log("ForegroundNFCManager - Error enabling foreground dispatch." + e.getMessage());
        }
    }

    private void disableForegroundDispatch(Activity activity){
        if(nfcAdapter == null){
            return;
        }

        // With this config flag NFC is turned off as a whole, and the dispatch itself is left as
        // it is; the flag check comes before the null-activity check, so it applies even when
        // activity is null.
        if(AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()){
            // NFC is switched off entirely instead of only disabling the dispatch
            if(nfcAdapter.isEnabled()){
                TristanLogger.log("ForegroundNFCManager - disableForegroundDispatch() called with getNFCReadTagsOnlyWhenHomeMenuIsOpen()=true, telling SGManager to disable NFC altogether.");
                startStopNFC(false);
            }
        }else if(activity != null){
            try{
                nfcAdapter.disableForegroundDispatch(activity);
                TristanLogger.log("ForegroundNFCManager - Foreground dispatch disabled.");
            }catch (Exception e) {
                TristanLogger.log("ForegroundNFCManager - Error disabling foreground dispatch. " + e.getMessage());
            }
        }
    }

    /**
     * Asks the SGManager app via broadcast to enable or disable NFC.
     */
    private void startStopNFC(boolean enable) {
        // The receiver of this action reads the "nfc" extra; no reply comes back, so this class
        // never learns whether NFC changed state.
        Intent intent = new Intent("com.ixlano.smartguide.sgmanager.SYSTEM_SETTINGS");
        intent.putExtra("nfc", enable ? "enable" : "disable");

        AutourApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Any of the three NFC discovery actions counts as NFC, even though the registered filter asks
     * only for NDEF.
     */
    private boolean intentIsNFC(Intent intent){
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            return true;
        }

        return false;
    }

    @Override
    public void onPowerConnectionChanged(boolean pluggedIn) {
        // Power changes act on whichever Activity the application reports as in the foreground;
        // with none, nothing is done until the next resume().
        Activity activity = AutourApplication.getInstance().getForegroundActivity();
        if(activity == null){
            return;
        }

        if(pluggedIn){
            disableForegroundDispatch(activity);
            TristanLogger.log("ForegroundNFCManager CHARGER PLUGGED IN " + activity.getLocalClassName() + ". DISABLING FOREGROUND DISPATCH");
        }else{
            enableForegroundDispatch(activity);
            TristanLogger.log("ForegroundNFCManager CHARGER NOT PLUGGED IN " + activity.getLocalClassName() + ". ENABLING FOREGROUND DISPATCH");
        }
    }
}
