/*
 * Keeps tracking settings in a private SharedPreferences file named after the subclass's tracker
 * identifier, so each subclass has its own file. initialize only records the ObjectFactory, while
 * the preferences are opened through the static ObjectFactory.appContext, which must already be
 * set. Each setter opens a new editor, writes one value and calls apply, which saves in the
 * background.
 */
package app.tracking;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

public abstract class TrackingPreferences implements ObjectFactoryInitializationStrategy {

    public ObjectFactory sdkConfig;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public final void initialize(ObjectFactory sdkConfig, ConfigMap stateTracker) {
        this.sdkConfig = sdkConfig;
    }

    public final void setBatchSize(int batchSize) {
        // The batch-size key is fixed, so each call replaces the last: setBatchSize(50) followed
        // by setBatchSize(20) leaves 20.
        getPreferences()
                .edit()
                .putInt("event_batching_batch_size_int", batchSize)
                .apply();
    }

    public final void putLongPref(String key, long value) {
        getPreferences()
                .edit()
                .putLong(key, value)
                .apply();
    }

    public final void putStringPref(String key, String value) {
        getPreferences()
                .edit()
                .putString(key, value)
                .apply();
    }

    public final void putBooleanPref(String key, boolean value) {
        getPreferences()
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public final SharedPreferences getPreferences() {
        return ObjectFactory.appContext
                .getSharedPreferences(getTrackerId(), Context.MODE_PRIVATE);
    }

    public abstract String getTrackerId();

}
