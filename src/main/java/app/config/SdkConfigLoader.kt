package app.config

import app.event.BaseEvent
import org.json.JSONObject

/**
 * Reads the "dataForSdk" entry and parses it as InstrumentStatusA; a missing entry falls back to
 * an empty InstrumentStatusA.
 */
class SdkConfigLoader : BaseEvent() {
    @JvmField
    var items: ArrayList<AvailabilityStatus>? = null

    fun getSdkConfig(): InstrumentStatusA {
        val dataAsString = get("dataForSdk") as JSONObject? ?: InstrumentStatusA()
        return BaseEvent.fromJson(dataAsString.toString(), this.session, InstrumentStatusA::class.java)
    }
}
