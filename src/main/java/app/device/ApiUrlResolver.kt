/*
 * Builds an API URL from the configured SDK environment: it picks a host and path, then appends
 * the endpoint.
 */
package app.device

import app.factory.ObjectFactory
import app.network.Host
import com.valdano.intent.sdk.api.models.PhonePeEnvironment

internal object ApiUrlResolver {
    fun resolveApiUrl(
        objectFactory: ObjectFactory,
        apiPath: String,
        endpoint: String,
    ): String {
        // With no stored environment, RELEASE and the production host apply.
        val phonePeEnvironment =
            ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment?
                ?: PhonePeEnvironment.RELEASE

        // Simulator branches ignore apiPath and use the fixed sandbox path, while the endpoint
        // follows every branch.
        return when (phonePeEnvironment) {
            PhonePeEnvironment.SANDBOX -> "${Host.SIMULATOR_UAT.baseUrl}/apis/pg-sandbox"
            PhonePeEnvironment.RELEASE -> "${Host.API_PRODUCTION.baseUrl}$apiPath"
            PhonePeEnvironment.STAGE -> "${Host.API_STAGE.baseUrl}$apiPath"
            PhonePeEnvironment.STAGE_SIMULATOR -> "${Host.SIMULATOR_STAGE.baseUrl}/apis/pg-sandbox"
        } + endpoint
    }
}
