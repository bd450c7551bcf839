/*
 * The SDK flavour sent with each Request; NATIVE is its one value.
 */
package com.valdano.intent.sdk.api.models

enum class SDKType {
    NATIVE,
}
