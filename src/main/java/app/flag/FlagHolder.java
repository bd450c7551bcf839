/*
 * Immutable holder of one boolean flag, set only at construction.
 */
package app.flag;

public final class FlagHolder {

    public FlagHolder(boolean enabled) { this.enabled = enabled; }

    public final boolean enabled;
}
