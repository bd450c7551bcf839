/*
 * The first argument of onInstrumentsReady, sent after getUserInstruments, and also after a
 * refused linkPhonePe.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

enum class InstrumentsResultCode {
    SUCCESS,
    SDK_INIT_NOT_CALLED,
    INVALID_TOKEN,
    APP_NOT_INSTALLED,
    FEATURE_NOT_ENABLED,
    NETWORK_UNAVAILABLE,
    ACTIVITY_WEAK_REF_DESTROYED,
    OLD_APP,
    DUPLICATE_INTENT_LAUNCH,
    INVALID_API_RESPONSE,
    API_TIME_OUT,
    APP_COMM_FAILED,
}
