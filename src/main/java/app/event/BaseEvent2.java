package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import org.json.JSONObject;

public class BaseEvent2 extends BaseEvent implements Parcelable {

    public static final Parcelable.Creator<BaseEvent2> CREATOR = new EventCreator();

    public ObjectFactory session;

    public JSONObject json;

    public BaseEvent2() { super(); }

    /**
     * Reads in the same order writeToParcel writes: session first, then the JSON string.
     */
    protected BaseEvent2(Parcel in) {
        super();
        session = in.readParcelable(BaseEvent2.class.getClassLoader());
        json = ObjectFactory.parseJson(in.readString());
    }

    @Override
    public final ObjectFactory getSession() { return session; }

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

    @Override
    public final JSONObject getJson() { return json; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(session, flags);
        dest.writeString(json.toString());
    }
}
