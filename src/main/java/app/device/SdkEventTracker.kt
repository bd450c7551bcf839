package app.device

/**
 * Reports SDK API calls as `SDK_API_CALLED` events, tagged with the called [SdkStage].
 */
internal object SdkEventTracker {
    fun trackSdkApiCall(
        sdkApiName: SdkStage,
        eventData: Map<String, Any?>? = null,
    ) {
        // The API name goes in first, so caller data with a sdkApiName key overrides it.
        val baseData = mutableMapOf<String, Any?>("sdkApiName" to sdkApiName.name)
        // Null and empty event data both add nothing beyond the API name.
        if (!eventData.isNullOrEmpty()) {
            baseData.putAll(eventData)
        }
        EventDebug.logEvent("SDK_API_CALLED", baseData)
    }

    fun trackUserAccountInit() {
        trackSdkApiCall(SdkStage.SDK_PHONEPE_USER_ACCOUNT_INIT, null)
    }
}
