/*
 * The host supplies the Context the offline database is built with.
 */
package com.dorletro.pointme.sdk.offline.config

import android.content.Context

/**
 * What the data module needs from its host: the context the database is opened with.
 */
interface PNMSDKConfig {
    val context: Context
}
