/*
 * Success payload with an intent URL and an optional target app package.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

class SuccessResponse(
    val intentUrl: String,
    val targetAppPackageName: String?,
)
