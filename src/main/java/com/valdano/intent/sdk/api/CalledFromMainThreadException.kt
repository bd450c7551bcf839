/*
 * Exception whose fixed message says the call must not run on the main thread.
 */
package com.valdano.intent.sdk.api

internal class CalledFromMainThreadException : Exception("This should not be called from main thread")
