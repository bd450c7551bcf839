/*
 * Describes one request to the merchant app: a method name plus a list of key/value constraints
 * serialised to a JSON object. Subclasses supply the constraints, usually starting from
 * buildConstraints, which gathers the identifiers shared by every request.
 */
package app.failure

import app.device.DeviceInfoInitializer
import app.factory.ObjectFactory
import org.json.JSONObject

abstract class AppCommMethod(
    @JvmField val method: String,
) {

    /**
     * Keys go in list order, and a repeated key keeps its last value because JSONObject.put
     * overwrites.
     */
    fun toJsonString(): String {
        val root = JSONObject()
        getConstraints().forEach {
            root.put(it.key, it.getValue())
        }
        return root.toString()
    }

    abstract fun getConstraints(): List<FailureDetail>

    companion object {
        @JvmStatic
        fun buildConstraints(objectFactory: ObjectFactory): MutableList<FailureDetail> {
            val arrayList: MutableList<FailureDetail> = ArrayList()
            arrayList.add(
                MerchantAppIdConstraint(
                    ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""
                )
            )
            arrayList.add(SdkFlowIdConstraint(ObjectFactory.get("flowId") as String? ?: ""))
            arrayList.add(SdkVersionConstraint())
            // The value is the versionName of this app's package: an empty string if there is no
            // DeviceInfoInitializer, and "unknown" if the lookup throws.
            arrayList.add(
                MerchantAppVersionConstraint(
                    objectFactory.get(DeviceInfoInitializer::class.java)?.let {
                        try {
                            if (it.appContext == null) {
                                // Falls back to the shared application context when the
                                // initializer has none.
                                it.appContext = ObjectFactory.appContext
                            }
                            val packageManager = it.appContext!!.packageManager
                            if (it.appContext == null) {
                                it.appContext = ObjectFactory.appContext
                            }
                            packageManager.getPackageInfo(it.appContext!!.packageName, 0).versionName
                        } catch (e: Exception) {
                            "unknown"
                        }
                    } ?: ""
                )
            )

            arrayList.add(
                MerchantIdConstraint(
                    ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""
                )
            )
            return arrayList
        }
    }
}
