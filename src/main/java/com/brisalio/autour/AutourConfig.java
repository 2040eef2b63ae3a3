/*
 * Each getter reads its resource again on every call, through the Android application, so values
 * follow resource qualifiers such as the current locale; nothing is cached. The URL getters put
 * Hosts.server_base in front of a configured path.
 */
package com.brisalio.autour;

import android.content.res.Resources;

/**
 * The site's settings, read from the resources (values/shell.xml). The server bases point at the
 * content host that Hosts names.
 */
public class AutourConfig {

    private static Resources res() {
        return Autour.getAndroidApplication().getResources();
    }

    public String getTwitterKey() {
        return res().getString(R.string.autour_twitter_key);
    }

    public String getTwitterSecret() {
        return res().getString(R.string.autour_twitter_secret);
    }

    public String getFacebookAppId() {
        return res().getString(R.string.autour_facebook_app_id);
    }

    public String getSiteIdentifier() {
        return res().getString(R.string.autour_site_identifier);
    }

    /**
     * Base64 X.509 RSA key that purchases are verified against; empty, no purchase verifies.
     */
    public String getIAPPublicKey() {
        return res().getString(R.string.autour_iap_public_key);
    }

    public long getApplicationId() {
        // The resource must hold a decimal long; otherwise Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(res().getString(R.string.autour_application_id));
    }

    public String getDefaultLanguage() {
        return res().getString(R.string.autour_default_language);
    }

    public boolean deviceIdDisabled() {
        return res().getBoolean(R.bool.autour_device_id_disabled);
    }

    public String getApplicationRevision() {
        return res().getString(R.string.autour_application_revision);
    }

    public String getBuildTag() {
        return res().getString(R.string.autour_build_tag);
    }

    public String[] getSupportedLanguages() {
        return res().getStringArray(R.array.autour_supported_languages);
    }

    public String getPaymentURLBase() {
        return Hosts.server_base() + res().getString(R.string.autour_payment_path);
    }

    public String getShareURLBase() {
        return Hosts.server_base() + res().getString(R.string.autour_share_path);
    }

    /**
     * Blank turns foreground NFC off.
     */
    public String getForegroundNfcScheme() {
        return res().getString(R.string.autour_foreground_nfc_scheme);
    }

    public String getVideoSyncPointMeAPIKey() {
        return res().getString(R.string.autour_video_sync_pointme_api_key);
    }
}
