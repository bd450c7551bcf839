package app.event;

/**
 * Non-final base that adds nothing to BaseEvent itself.
 */
public class DefaultEvent extends BaseEvent {

    public DefaultEvent() { super(); }

}
