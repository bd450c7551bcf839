package app.b2bpg;

import app.event.BaseEvent2;

/**
 * Declares no members; all state and behaviour come from BaseEvent2.
 */
public final class B2BPGPayRequest extends BaseEvent2 {
}
