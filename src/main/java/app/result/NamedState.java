/*
 * State that carries only a name string, set at construction and final afterwards.
 */
package app.result;

public final class NamedState extends BaseState {

    public final String name;

    public NamedState(String name) {
        super(0);
        this.name = name;
    }
}
