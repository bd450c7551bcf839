package app.factory;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.log.AppLog;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The SDK's container of services and values. Services (isEnabled() true) are made once and kept;
 * other classes come new on every get. Both live in one process-wide cache, which a new
 * initialization clears.
 */
public final class ObjectFactory implements Parcelable {

    public static final Parcelable.Creator CREATOR = new SessionCreator();

    /**
     * Class keys and String keys share this one map, and every access locks on it.
     */
    public static final ValueHolder cache = new ValueHolder();

    /** The application context given at start; null until the SDK is initialized. */
    public static Context appContext;

    public static String sessionId;

    /** The user mapping id that test environments use instead of asking the payment app. */
    public static final String testMappingId = "TEST_USER_MAPPING_ID";

    public ObjectFactory() {
    }

    /**
     * Overwrites the process-wide context and session id, which every factory instance shares.
     */
    public ObjectFactory(Context context) {
        appContext = context.getApplicationContext();
        sessionId = UUID.randomUUID().toString();
    }

    public <T> T get(Class<T> type) {
        return get(type, new ConfigMap());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type, ConfigMap config) {
        // Lookup, creation and caching happen under one lock, so two threads never both cache a
        // service of the same type.
        synchronized (cache) {
            Object cached = cache.values.get(type);
            // A cached service is returned as is, and the config passed in is then ignored.
            if (cached != null) return (T) cached;
            T instance;
            try {
                // The type needs a no-argument constructor. Otherwise IllegalArgumentException is
                // thrown with the cause attached.
                instance = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + type.getName(), e);
            }
            if (instance instanceof ObjectFactoryInitializationStrategy) {
                ObjectFactoryInitializationStrategy strategy = (ObjectFactoryInitializationStrategy) instance;
                // initialize runs before isEnabled is checked. A type that does not implement the
                // strategy is returned uninitialized and never cached.
                strategy.initialize(this, config);
                if (strategy.isEnabled()) cache.values.put(type, instance);
            }
            return instance;
        }
    }

    public static Object get(String key) {
        synchronized (cache) {
            return cache.values.get(key);
        }
    }

    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        synchronized (cache) {
            cache.values.put(key, value);
        }
    }

    /** Returns null for text that is not a JSON object. */
    public static JSONObject parseJson(String text) {
        // Null returns null without logging.
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // The whole text is logged in the key slot of the message.
            AppLog.INSTANCE.logFactory(String.format("JSONException with msg = {%s} for the key {%s}", e.getMessage(), text));
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** All state is process-wide, so nothing is written. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
