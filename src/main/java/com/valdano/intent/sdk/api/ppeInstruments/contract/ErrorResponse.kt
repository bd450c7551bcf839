package com.valdano.intent.sdk.api.ppeInstruments.contract

/**
 * Represents an error response containing an error code and error message.
 */
class ErrorResponse(
    val errorCode: String,
    val errorMessage: String?,
)
