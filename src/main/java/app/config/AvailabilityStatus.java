/*
 * Reads the "available" entry from the event data as a Boolean, and treats a missing entry as
 * false.
 */
package app.config;

import app.event.BaseEvent;

public final class AvailabilityStatus extends BaseEvent {

    public final boolean isAvailable() {
        Boolean available = (Boolean) get("available");
        return available == null ? Boolean.FALSE : available;
    }
}
