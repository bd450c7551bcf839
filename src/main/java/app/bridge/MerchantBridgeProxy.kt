package app.bridge

import android.os.IBinder

/**
 * MerchantBridge over a binder of another process.
 */
internal class MerchantBridgeProxy(@JvmField val remote: IBinder) : MerchantBridge {
    /**
     * Hands back the wrapped binder, as IInterface expects of a proxy.
     */
    override fun asBinder(): IBinder = remote
}
