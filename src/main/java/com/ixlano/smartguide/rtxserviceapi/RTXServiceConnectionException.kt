package com.ixlano.smartguide.rtxserviceapi

/**
 * Unchecked: the API methods that throw it declare nothing, and Java callers catch it by name.
 */
class RTXServiceConnectionException(message: String) : RuntimeException(message)
