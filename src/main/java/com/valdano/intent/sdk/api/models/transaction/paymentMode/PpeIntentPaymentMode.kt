package com.valdano.intent.sdk.api.models.transaction.paymentMode

import app.device.SelectedInstrumentType
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import org.json.JSONArray
import org.json.JSONObject

/**
 * Payment mode for PpeIntent transactions (direct PPE instruments).
 * Accepts an optional [SelectedInstrument] parameter.
 *
 * Extends the `PPE_INTENT` base from [PaymentMode].
 *
 * Behavior:
 *  - If a [SelectedInstrument.OneClickPay] is supplied, the payload includes `"oneClickPay": true`.
 *  - If a [SelectedInstrument.Account] is supplied, the payload includes an `instrumentConstraints`
 *    array with an ACCOUNT entry containing the encrypted account id.
 *  - If no instrument is supplied (null), the payload contains only the base PPE_INTENT mode.
 */
class PpeIntentPaymentMode(
    private val selectedInstrument: SelectedInstrument? = null,
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {
    override val jsonRepresentation: JSONObject
        get() {
            // Starts from the base PPE_INTENT payload and adds instrument fields to it.
            val json = super.jsonRepresentation

            when (val instrument = selectedInstrument) {
                is SelectedInstrument.OneClickPay -> {
                    json.put("oneClickPay", true)
                }
                is SelectedInstrument.Account -> {
                    val accountId = instrument.accountId
                    // Holds exactly one ACCOUNT constraint carrying the encrypted account id as
                    // given.
                    val instrumentConstraints =
                        JSONArray().apply {
                            val constraint =
                                JSONObject().apply {
                                    put("type", "ACCOUNT")
                                    put("encryptedAccountId", accountId)
                                }
                            put(constraint)
                        }
                    json.put("instrumentConstraints", instrumentConstraints)
                }
                null -> { /* no-op */ }
            }

            return json
        }

    /**
     * Derives the event mode from the built JSON rather than the instrument, so it tracks what is
     * actually sent.
     */
    fun getSelectedInstrumentForEvents(): SelectedInstrumentType {
        val json = jsonRepresentation
        return when {
            // oneClickPay is checked first, so it wins if both keys were present.
            json.optBoolean("oneClickPay") -> {
                SelectedInstrumentType.FLASHPE
            }
            // A present instrumentConstraints array stringifies non-empty; an absent key yields an
            // empty string and falls through.
            json.optString("instrumentConstraints").isNotEmpty() -> {
                SelectedInstrumentType.ACCOUNT
            }
            else -> {
                // Also covers a null instrument, which adds neither key.
                SelectedInstrumentType.PPE_DIRECT
            }
        }
    }

    companion object
}
