package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;
import app.log.AppLog;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON model: a JSONObject and the factory it was made by. Models come new on every get.
 */
public class BaseEvent implements ObjectFactoryInitializationStrategy, Parcelable {

    /**
     * This always builds a plain BaseEvent, so a subclass keeps its type through a parcel only
     * with its own CREATOR, as Request declares.
     */
    public static final Parcelable.Creator<BaseEvent> CREATOR = new EventCreator();

    public ObjectFactory session;

    public JSONObject json;

    public BaseEvent() { super(); }

    /**
     * Reads in the same order writeToParcel writes: session first, then the JSON string.
     */
    protected BaseEvent(Parcel in) {
        super();
        session = in.readParcelable(BaseEvent.class.getClassLoader());
        // Text that is not a JSON object leaves json null.
        json = ObjectFactory.parseJson(in.readString());
    }

    public final ObjectFactory getSession() { return session; }

    @Override
    public boolean isEnabled() {
        // Returning false keeps models out of the factory cache, which is why each get makes a new
        // one.
        return false;
    }

    @Override
    public void initialize(ObjectFactory session, ConfigMap configMap) {
        this.session = session;
        // A config lacking "AbstractJson" or a null config both start with an empty object, so
        // json is non-null after initialize() returns.
        if(configMap != null && configMap.containsKey("AbstractJson")) {
            // The cast throws ClassCastException if the stored value is not a JSONObject.
            json = (JSONObject) configMap.get("AbstractJson");
        } else {
            json = new JSONObject();
        }
    }

    public final JSONObject getJson() { return json; }

    /** JSON null and a missing key both read as null. */
    public Object get(String key) {
        JSONObject json = getJson();
        // A null json is tolerated here and reads as a missing key.
        Object value = json == null ? null : json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public void put(String key, Object value) {
        // Needs json to be set, as initialize does. Only JSONException is caught inside putValue.
        putValue(getJson(), getSession(), key, value);
    }

    public String toJsonString() {
        JSONObject json = getJson();
        // A model with no json prints as an empty object.
        return json == null ? "{}" : json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(session, flags);
        // Needs a non-null json. The write order must match the Parcel constructor.
        dest.writeString(json.toString());
    }

    /** A nested model is stored as its JSON; a null value removes the key. */
    public static void putValue(JSONObject json, ObjectFactory factory, String key, Object value) {
        try {
            // put throws for a non-finite number. That is only logged, and the key keeps its
            // previous value.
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
        // The factory calls initialize with this config, which places the parsed object as json.
        return factory.get(type, config);
    }
}
