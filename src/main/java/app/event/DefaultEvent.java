package app.event;

/**
 * Non-final base that adds nothing to BaseEvent2 itself.
 */
public class DefaultEvent extends BaseEvent2 {

    public DefaultEvent() { super(); }

}
