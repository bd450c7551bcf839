package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

/**
 * The saved instrument a PPE_INTENT payment is made with.
 */
sealed class SelectedInstrument {
    /**
     * One shared instance, since it carries no data.
     */
    object OneClickPay : SelectedInstrument()

    class Account(val accountId: String) : SelectedInstrument()
}
