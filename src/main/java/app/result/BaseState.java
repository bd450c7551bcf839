package app.result;

public abstract class BaseState {

    public BaseState() {
        // do nothing
    }

    // the int parameter is ignored
    public BaseState(int marker) {
        this();
    }
}
