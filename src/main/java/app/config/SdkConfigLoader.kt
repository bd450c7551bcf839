package app.config

import app.event.BaseEvent
import org.json.JSONObject

/**
 * Reads the "dataForSdk" entry and parses it as SdkConfig; a missing entry falls back to
 * an empty SdkConfig.
 */
class SdkConfigLoader : BaseEvent() {
    @JvmField
    var items: ArrayList<AvailabilityStatus>? = null

    fun getSdkConfig(): SdkConfig {
        val dataForSdk = get("dataForSdk") as JSONObject? ?: SdkConfig()
        return BaseEvent.fromJson(dataForSdk.toString(), this.session, SdkConfig::class.java)
    }
}
