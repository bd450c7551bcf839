package app.event;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import org.json.JSONObject;

public final class PaymentEvent extends BaseEvent {

    public final PaymentEvent putEventData(String key, Object value) {
        // Writes into the nested "eventData" object, so initialize() must have run first to create it.
        BaseEvent.putValue((JSONObject) super.get("eventData"), super.session, key, value);
        return this;
    }

    @Override
    public final void initialize(ObjectFactory session, ConfigMap cfg) {
        // Base setup must come first so session and json exist before the extra fields are put.
        super.initialize(session, cfg);
        super.put("eventData", new JSONObject());
        // Time of setup in epoch milliseconds, not the time data is added.
        super.put("eventTime", System.currentTimeMillis());
    }
}
