package app.event;

/**
 * Adds nothing to BaseEvent2; the type alone distinguishes it.
 */
public final class SimpleEvent extends BaseEvent2 {

    public SimpleEvent() { super(); }

}
