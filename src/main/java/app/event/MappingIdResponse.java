package app.event;

import app.event.BaseEvent2;

/**
 * Declares no members; all state and behaviour come from BaseEvent2.
 */
public final class MappingIdResponse extends BaseEvent2 {
}
