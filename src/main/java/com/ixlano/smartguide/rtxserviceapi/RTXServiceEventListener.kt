/*
 * Connection callbacks. GG6 expects onServiceReady after binding and onServiceDisconnected after
 * unbinding.
 */
package com.ixlano.smartguide.rtxserviceapi

interface RTXServiceEventListener {
    fun onServiceConnected()
    fun onServiceDisconnected()
    fun onServiceError(error: String)
    fun onServiceReady()
}
