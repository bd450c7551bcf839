/*
 * Implemented by the merchant and called by the SDK with instrument results, link-button changes,
 * the consent outcome, and a transaction's success or error.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/**
 * The merchant's callbacks. Instrument and link callbacks arrive on the UI thread.
 */
interface PhonePeUserAccountProvider {
    /**
     * With INVALID_API_RESPONSE, instruments is null and additionalInfo may hold the status and
     * body, as in "200, {...}".
     */
    fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?)

    fun showLinkButton()

    fun hideLinkButton(hideReason: LinkButtonHideReason)

    fun onConsentGiven()

    fun onConsentNotGiven()

    fun onSuccess(successResponse: SuccessResponse)

    fun onError(errorResponse: ErrorResponse)
}
