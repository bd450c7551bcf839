/*
 * On initialize, a Request keeps whatever JSON the ConfigMap carries, then stamps sdkType and
 * sdkVersion into it. As a result, every Request built through the factory carries both.
 */
package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import com.valdano.intent.sdk.api.models.SDKType;

import org.json.JSONObject;

/**
 * The SDK context that goes with each request to the backend.
 */
public final class Request extends BaseEvent {

    public static final Parcelable.Creator CREATOR = new RequestCreator();

    public Request() { super(); }

    /**
     * Rebuilt from a parcel by BaseEvent's constructor, so initialize does not run again.
     */
    public Request(Parcel in) { super(in); }

    @Override
    public final void initialize(ObjectFactory session, ConfigMap cfg) {
        // super runs first because it sets json, which the puts below write into. A given
        // AbstractJson keeps its other keys, and these two are overwritten.
        super.initialize(session, cfg);
        super.put("sdkType", SDKType.NATIVE.name());
        super.put("sdkVersion", "4.0.1-2243163-SNAPSHOT");
    }

    /**
     * Returns the live object, so changes to it change this Request.
     */
    public final JSONObject getSdkContext() { return json; }
}
