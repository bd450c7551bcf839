/*
 * Supplies device and app details for the SDK. The API level and manufacturer come straight from
 * Build, but the package name needs the context that initialize copies from ObjectFactory.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

public class DeviceInfoInitializer implements ObjectFactoryInitializationStrategy {
    public ObjectFactory sdkSession;
    public Context appContext;
    public DeviceInfoInitializer() {

    }
    /**
     * Gives the API level as a decimal string, for example "34".
     */
    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The merchant app's package name.
     */
    public final String getPackageName() {
        // initialize must run first, because appContext stays null until it does.
        return appContext.getPackageName();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final void initialize(ObjectFactory sdkConfig, ConfigMap stateTracker) {
        appContext = ObjectFactory.appContext;
        sdkSession = sdkConfig;
    }
}
