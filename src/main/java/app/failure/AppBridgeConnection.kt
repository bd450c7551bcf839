/*
 * Binds to a service in another app, sends it one request over the binder and returns the reply
 * string to the caller. bindService starts the binding. When the system calls onServiceConnected,
 * a coroutine on the IO dispatcher writes the method name, its constraint JSON and this app's
 * package name into a parcel, transacts, reads the reply, caches it in ObjectFactory, then
 * delivers it on the main thread and unbinds. The disconnect and binding-death callbacks cancel a
 * running job and report a failure JSON instead. The isSent flag lets sendResponse deliver only
 * once per instance, whichever path reaches it first.
 */
package app.failure

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import app.bridge.BridgeCodes
import app.bridge.MerchantBridge
import app.bridge.MerchantBridgeProxy
import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.log.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * requestCallback receives the reply string, a failure JSON, or null when the exchange threw
 * before a reply was read.
 */
class AppBridgeConnection(
    @JvmField val objectFactory: ObjectFactory,
    @JvmField val method: AppCommMethod,
    @JvmField val requestCallback: (String?) -> Unit
) : ServiceConnection {
    /**
     * Set by the first sendResponse call, so a disconnect racing the normal finally block does not
     * invoke requestCallback a second time.
     */
    @JvmField
    val isSent = AtomicBoolean(false)

    /**
     * Holds the request coroutine so the disconnect callbacks can cancel it; it stays null for
     * establishBridge and is cleared after a disconnect cancels it.
     */
    @JvmField
    var job: Job? = null

    override fun onServiceConnected(name: ComponentName, service: IBinder?) {
        // establishBridge only binds the service; no request is sent
        if (method.method == "establishBridge") {
            return
        }
        // Runs the blocking transaction off the main thread; response stays null unless the reply
        // is read without an exception.
        job = CoroutineScope(Dispatchers.IO).launch {
            var response: String? = null
            try {
                method.let {
                    val methodString: String = it.method
                    val constraints: String = it.toJsonString()
                    AppLog.logError("SdkToApp", "Making req : $methodString", null)
                    AppLog.logDebug("SdkToApp", "sending constraints: $constraints")
                    // The block's value is the string read from the reply, sent with transaction
                    // code BridgeCodes.code.
                    val appResponse: String? = BridgeCodes.code.let { _ ->
                        // use the local implementation if present, else a proxy over the binder
                        val merchantBridge: MerchantBridge? = if (service == null) {
                            null
                        } else {
                            val localInterface =
                                service.queryLocalInterface("com.valdano.app.external.sdksupport.MerchantBridge")
                            if (localInterface != null && localInterface is MerchantBridge) {
                                localInterface
                            } else {
                                MerchantBridgeProxy(service)
                            }
                        }
                        val packageName: String = ObjectFactory.appContext.packageName
                        val proxy = merchantBridge as MerchantBridgeProxy
                        // Both parcels come from a pool and go back in finally, whether or not
                        // transact throws.
                        val data = Parcel.obtain()
                        val reply = Parcel.obtain()
                        try {
                            // The remote side reads the token, method, constraints and package
                            // name in this same order.
                            data.writeInterfaceToken("com.valdano.app.external.sdksupport.MerchantBridge")
                            data.writeString(methodString)
                            data.writeString(constraints)
                            data.writeString(packageName)
                            proxy.remote.transact(
                                BridgeCodes.code,
                                data,
                                reply,
                                0
                            )
                            // Rethrows any exception the remote side wrote into the reply, which
                            // skips the assignment below and lands in the catch with response
                            // still null.
                            reply.readException()
                            reply.readString()
                        } finally {
                            reply.recycle()
                            data.recycle()
                        }
                    }
                    response = appResponse
                    // Caches the reply under the method name, e.g. "getUserMappingId", so other
                    // code can read the last answer for that call.
                    ObjectFactory.put(methodString, appResponse)
                }
            } catch (e: Exception) {
                AppLog.logError("SdkToApp", "error in communication", e)
            } finally {
                // NonCancellable, so a job cancelled by a disconnect still reaches unbindService below.
                withContext(NonCancellable + Dispatchers.Main) {
                    sendResponse(response)
                }
                unbindService()
            }
        }
    }

    /**
     * Acts only while the job is still active: it cancels the job and sends result false with the
     * reason for code 1, so the cancelled job's own finally finds isSent already set.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        AppLog.logError("SdkToApp", "disconnected", null)
        job?.let {
            if (it.isActive) {
                it.cancel()
                job = null
                sendResponse(JSONObject().apply {
                    put("result", false)
                    put("failureReason", FailureReason.describe(1))
                }.toString())
            }
        }
    }

    /**
     * Unlike a plain disconnect, this also unbinds first, then applies the same cancel-and-fail
     * handling.
     */
    override fun onBindingDied(name: ComponentName?) {
        AppLog.logError("SdkToApp", "died", null)
        unbindService()
        job?.let {
            if (it.isActive) {
                it.cancel()
                job = null
                sendResponse(JSONObject().apply {
                    put("result", false)
                    put("failureReason", FailureReason.describe(1))
                }.toString())
            }
        }
    }

    /**
     * Returns false when there is no application context or the system refuses the bind; in that
     * case no connection callback should follow.
     */
    fun bindService(intent: Intent): Boolean {
        return ObjectFactory.appContext?.bindService(
            intent,
            this,
            Context.BIND_AUTO_CREATE
        ) ?: false
    }

    /**
     * Called from several paths, so a failure such as unbinding a connection that is not bound is
     * only logged.
     */
    fun unbindService() {
        try {
            ObjectFactory.appContext?.unbindService(this)
        } catch (e: Exception) {
            AppLog.logWarning("SdkToApp", "unable to unbind service")
        }
    }

    /**
     * Delivers to the caller first, then records an APP_RESULT event whose "result" field is the
     * data, or an empty string for null; a failure while recording is only logged.
     */
    fun sendResponse(data: String?) {
        if (isSent.get()) {
            AppLog.logError("SdkToApp", "response already sent, ignoring $data", null)
            return
        }

        // Marked before the callback runs, so a call made from inside the callback is ignored.
        isSent.set(true)
        requestCallback(data)
        AppLog.logError("SdkToApp", "sending response back: $data", null)
        val eventData = mapOf("result" to (data ?: ""))
        try {
            val ingestionManager =
                SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
            val event = ingestionManager.createEvent("APP_RESULT")
            for ((key, value) in eventData) {
                event.putEventData(key, value)
            }
            ingestionManager.saveEvent(event)
        } catch (e: Exception) {
            AppLog.logWarning("EventDebug", "error in send event")
        }
    }
}
