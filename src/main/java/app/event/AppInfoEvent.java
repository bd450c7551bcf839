/*
 * On initialize, runs the base setup and then adds an empty events array, a merchant id read from
 * ObjectFactory, and a fixed source tag.
 */
package app.event;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import org.json.JSONArray;

public final class AppInfoEvent extends BaseEvent {

    @Override
    public final void initialize(ObjectFactory session, ConfigMap cfg) {
        super.initialize(session, cfg);
        super.put("events", new JSONArray());
        super.put("merchantId", (String) ObjectFactory.get("com.valdano.android.sdk.MerchantId"));
        super.put("source", "APP_SDK");
    }
}
