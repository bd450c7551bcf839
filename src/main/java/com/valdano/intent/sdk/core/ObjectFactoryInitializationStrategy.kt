package com.valdano.intent.sdk.core

import app.factory.ConfigMap
import app.factory.ObjectFactory

/**
 * Strategy for initializing objects in the SDK.
 */
interface ObjectFactoryInitializationStrategy {
    /**
     * Whether this strategy is enabled and should be used.
     */
    fun isEnabled(): Boolean

    /**
     * Initialize objects in the factory during SDK startup.
     *
     * @param objectFactory The object factory to configure
     * @param configMap Configuration to pass to objects
     */
    fun initialize(
        objectFactory: ObjectFactory,
        configMap: ConfigMap,
    )
}
