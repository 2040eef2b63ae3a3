/*
 * Holds the config given to initDataModule; reading context earlier throws, because pnmSdkConfig
 * is lateinit.
 */
package com.dorletro.pointme.sdk.offline.config

import android.content.Context

internal object PNMSDK {
    private lateinit var pnmSdkConfig: PNMSDKConfig

    fun initDataModule(pnmSdkConfig:PNMSDKConfig){
        this.pnmSdkConfig = pnmSdkConfig
    }
    val context: Context
        get() = pnmSdkConfig.context
}
