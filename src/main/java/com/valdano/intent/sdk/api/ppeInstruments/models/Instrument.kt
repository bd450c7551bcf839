package com.valdano.intent.sdk.api.ppeInstruments.models

/**
 * A saved instrument of the user, as the saved-instruments API lists it.
 */
data class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int,
) {
    /**
     * Returns a changed copy, and the original keeps its availability.
     */
    fun updateAvailability(isAvailable: Boolean) = copy(isAvailable = isAvailable)
}
