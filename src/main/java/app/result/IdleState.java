/*
 * The shared INSTANCE stands for the idle state and carries no data.
 */
package app.result;

public final class IdleState extends BaseState {

    public static final IdleState INSTANCE = new IdleState();

    public IdleState() {
        super(0);
    }

}
