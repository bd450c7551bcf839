package app.event;

/**
 * Adds nothing to BaseEvent2; the type alone distinguishes it.
 */
public final class BasicEvent extends BaseEvent2 {

    public BasicEvent() { super(); }
}
