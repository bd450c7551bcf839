package app.instruments;

import app.event.BaseEvent2;

/**
 * Declares no members; all state and behaviour come from BaseEvent2.
 */
public final class GetInstrumentsRequest extends BaseEvent2 {
}
