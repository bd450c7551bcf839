/*
 * Raw HashMap of configuration values that also acts as a disabled initialization strategy whose
 * initialize does nothing.
 */
package app.factory;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import java.io.Serializable;
import java.util.HashMap;

public final class ConfigMap extends HashMap implements ObjectFactoryInitializationStrategy {

    /**
     * Returns def only when the key is absent; a key mapped to null yields null.
     */
    public final Object getOrDefault(String key, Serializable def) {
        if(super.containsKey(key)) return super.get(key);
        else return def;
    }

    @Override
    public final void initialize(ObjectFactory session, ConfigMap configMap) {
        // nothing
    }

    @Override
    public final boolean isEnabled() { return false; }
}
