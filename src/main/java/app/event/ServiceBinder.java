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
    public final boolean a() { return true; }

    @Override
    public final void a(ObjectFactory session, ConfigMap configMap) {
        // The service is null until a() has been called with a session.
        service = session.get(ProductionTrackingConfig.class);
    }

}
