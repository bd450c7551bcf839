package app.event;

/**
 * Adds nothing to BaseEvent; the type alone distinguishes it.
 */
public final class SimpleEvent extends BaseEvent {

    public SimpleEvent() { super(); }

}
