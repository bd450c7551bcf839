/*
 * Base for failure details that pair a string key with a value; each subclass supplies getValue,
 * which does not have to read the stored value field.
 */
package app.failure;

public abstract class FailureDetail {
    public final String key;
    public final Object value;


    public FailureDetail(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    // the int parameter is ignored
    public FailureDetail(String key, Object value, int marker) {
        this(key, value);
    }

    public abstract Object getValue();

}
