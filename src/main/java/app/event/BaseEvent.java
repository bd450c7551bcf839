package app.event;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;
import app.log.AppLog;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON model: a JSONObject and the factory it was made by. Models come new on every get.
 */
public abstract class BaseEvent implements ObjectFactoryInitializationStrategy {

    public abstract ObjectFactory getSession();

    public abstract JSONObject getJson();

    @Override
    public boolean isEnabled() {
        return false;
    }

    /** JSON null and a missing key both read as null. */
    public Object get(String key) {
        JSONObject json = getJson();
        Object value = json == null ? null : json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public void put(String key, Object value) {
        putValue(getJson(), getSession(), key, value);
    }

    public String toJsonString() {
        JSONObject json = getJson();
        return json == null ? "{}" : json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /** A nested model is stored as its JSON; a null value removes the key. */
    public static void putValue(JSONObject json, ObjectFactory factory, String key, Object value) {
        try {
            json.put(key, value instanceof BaseEvent ? ((BaseEvent) value).getJson() : value);
        } catch (JSONException e) {
            AppLog.INSTANCE.logFactory(String.format("JSONException with msg = {%s} for the key {%s}", e.getMessage(), key));
        }
    }

    /** Text that is not a JSON object, null included, gives a model with no entries. */
    public static <T extends BaseEvent> T fromJson(String text, ObjectFactory factory, Class<T> type) {
        JSONObject json = ObjectFactory.parseJson(text);
        ConfigMap config = new ConfigMap();
        config.put("AbstractJson", json == null ? new JSONObject() : json);
        return factory.get(type, config);
    }
}
