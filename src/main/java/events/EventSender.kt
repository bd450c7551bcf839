/*
 * Posts a batch of JSON event strings to an ingestion endpoint and keeps them locally when the
 * post fails. sendEvents reads a stored token and calls postEvents only when that token is
 * non-blank. postEvents picks a host from the configured environment and turns each string into a
 * factory-supplied event object. It wraps the list with the SDK context into one body and sends it
 * with the token as the Authorization header. On a failed response the original strings are
 * appended to a string preference.
 */
package events

import app.event.AppInfoEvent
import app.event.PaymentEvent
import app.event.Request
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.log.AppLog
import app.network.ApiManager
import app.network.AuthToken
import app.network.Host
import app.network.HttpResponse
import app.network.Requests
import app.tracking.StagingTrackingConfig
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object EventSender {
  /**
   * A null, empty or blank stored token means nothing is sent and only an error is logged.
   */
  suspend fun sendEvents(objectFactory: ObjectFactory, events: Array<String>) {
    SdkCore.requireObjectFactory()

    val primerAuthToken = ObjectFactory.get("KEY_PRIMER_TOKEN") as String?

    val apiAuth: AuthToken?
    if (!primerAuthToken.isNullOrBlank()) {
      apiAuth = AuthToken(primerAuthToken)
    } else {
      apiAuth = null
    }

    if (apiAuth == null) {
      AppLog.logError("EventApi", "cannot send events", null)
    } else {
      postEvents(objectFactory, apiAuth, events)
    }

  }

  suspend fun postEvents(objectFactory: ObjectFactory, apiAuth: AuthToken, events: Array<String>) {
    val request = EventRequest(apiAuth, events, objectFactory)
    val transport = objectFactory.get(ApiManager::class.java)
    val environment: PhonePeEnvironment? = ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment?

    val host = when (environment?: PhonePeEnvironment.RELEASE) {
      PhonePeEnvironment.UAT -> Host.SIMULATOR_UAT
      PhonePeEnvironment.STAGE -> Host.API_STAGE
      PhonePeEnvironment.SANDBOX -> Host.SIMULATOR_STAGE
      else -> Host.API_PRODUCTION
    }.baseUrl

    val url = host + "/apis/pg-ingestion" + "/client/v1/events/batch"

    val eventsJsonList = ArrayList<Any?>(events.size)
    for (e in events) {
      // Each input string gets its own event object, which is added to the batch even if parsing
      // fails partway.
      val paymentEvent = objectFactory.get(PaymentEvent::class.java)
      try {
        val json = JSONObject(e)
        // A missing or JSON-null eventName is stored as null instead of throwing.
        val event = if ((json.isNull("eventName"))) null else json.getString("eventName")
        paymentEvent.put("eventName", event)

        val eventJsonObject = if ((json.isNull("eventData"))) null else json.getJSONObject("eventData")
        if ((eventJsonObject != null)) {
          val keys = eventJsonObject.keys()
          while (keys.hasNext()) {
            val key = keys.next()
            if ((eventJsonObject.opt(key) != null)) {
              paymentEvent.putEventData(key, eventJsonObject.opt(key))
            }
          }
        }
      } catch (ex: JSONException) {
        AppLog.logWarning("Event", String.format("JSONException caught, message = {%s}", ex.message))
      }
      eventsJsonList.add(paymentEvent.json)
    }

    // The list is turned into text and parsed again into a JSONArray; if that fails, events is put
    // as null.
    val eventsJsonStr = eventsJsonList.toString()

    val appInfoEvent: AppInfoEvent = objectFactory.get(AppInfoEvent::class.java)

    var json: JSONArray? = null
    try {
      json = JSONArray(eventsJsonStr)
    } catch (ex: JSONException) {
      AppLog.logWarning("ObjectFactory", String.format("JSONException with msg = {%s} for the key {%s}", ex.message, eventsJsonStr))
    }

    appInfoEvent.put("events", json)
    appInfoEvent.put("sdkContext", objectFactory.get(Request::class.java).sdkContext)

    // Newlines are removed so the body is a single line.
    val body = appInfoEvent.toJsonString()
      .replace("\n", "")

    val headerMap = mutableMapOf("Authorization" to request.apiAuth.token)

    val networkResp = Requests.request(transport, url, body, headerMap, null) as HttpResponse

    if ((networkResp.isSuccess)) {
      AppLog.logError("EventApi", "events ingested", null)
    } else {
      AppLog.logError("EventApi", "Failed to inject event", null)
      // append the failed events to the ones already stored
      val trackingPreferences = objectFactory.get(StagingTrackingConfig::class.java)
      var previousEvents = trackingPreferences.preferences.getString("1bca992e", null)
      // The raw input strings are stored, not the converted objects; for example, stored "a" plus
      // new ["b","c"] gives "a@%#b@%#c".
      var newEvents = events.joinToString(separator = "@%#")
      if ((previousEvents != null)) {
        newEvents = previousEvents + "@%#" + newEvents
      }
      trackingPreferences.putStringPref("1bca992e", newEvents)
    }
  }
}
