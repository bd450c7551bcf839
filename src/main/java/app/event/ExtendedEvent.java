/*
 * Final subclass of DefaultEvent that adds no fields or behaviour.
 */
package app.event;

public final class ExtendedEvent extends DefaultEvent {

    public ExtendedEvent() { super(); }

}
