package app.config;

import app.event.BaseEvent;

/**
 * Declares no members; all state and behaviour come from BaseEvent.
 */
public final class SdkConfig extends BaseEvent {
}
