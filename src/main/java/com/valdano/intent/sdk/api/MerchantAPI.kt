package com.valdano.intent.sdk.api

/**
 * Marks the methods that a merchant's app calls.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI
