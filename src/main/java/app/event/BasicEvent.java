package app.event;

/**
 * Adds nothing to BaseEvent; the type alone distinguishes it.
 */
public final class BasicEvent extends BaseEvent {

    public BasicEvent() { super(); }
}
