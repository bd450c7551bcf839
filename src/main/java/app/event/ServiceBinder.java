package app.event;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;
import app.tracking.ProductionTrackingConfig;

public final class ServiceBinder implements ObjectFactoryInitializationStrategy {

    public ProductionTrackingConfig service;

    /**
     * Returning true sets this strategy apart from ConfigMap, which returns false.
     */
    @Override
    public final boolean isEnabled() { return true; }

    @Override
    public final void initialize(ObjectFactory session, ConfigMap configMap) {
        // The service is null until initialize() has been called with a session.
        service = session.get(ProductionTrackingConfig.class);
    }

}
