package app.config

import app.event.BaseEvent
import app.event.BaseEvent2
import org.json.JSONObject

/**
 * Reads the "dataForSdk" entry and parses it as InstrumentStatusA; a missing entry falls back to
 * an empty InstrumentStatusA.
 */
class SdkConfigLoader : BaseEvent2() {
    @JvmField
    var items: ArrayList<AvailabilityStatus>? = null

    fun getSdkConfig(): InstrumentStatusA {
        val dataAsString = get("dataForSdk") as JSONObject? ?: InstrumentStatusA()
        return BaseEvent.fromJson(dataAsString.toString(), this.session, InstrumentStatusA::class.java)
    }
}
