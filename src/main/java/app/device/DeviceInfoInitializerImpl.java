/*
 * Final subclass that declares no members, so it behaves exactly like DeviceInfoInitializer.
 */
package app.device;

public final class DeviceInfoInitializerImpl extends DeviceInfoInitializer {
}
