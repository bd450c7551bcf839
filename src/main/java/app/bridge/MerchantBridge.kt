package app.bridge

import android.os.IInterface

/**
 * The payment app's remote interface, "com.valdano.app.external.sdksupport.MerchantBridge".
 */
internal interface MerchantBridge : IInterface
