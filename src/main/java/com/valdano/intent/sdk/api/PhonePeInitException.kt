package com.valdano.intent.sdk.api

/**
 * Thrown when an SDK call needs the SDK to be initialized and it is not.
 */
class PhonePeInitException : Exception("SDK is not initialized")
