package app.b2bpg;

import app.event.BaseEvent;

/**
 * Declares no members; all state and behaviour come from BaseEvent.
 */
public final class B2BPGPayRequest extends BaseEvent {
}
