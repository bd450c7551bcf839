/*
 * Turns reason codes 1 to 3 into their names; any other code throws NullPointerException, because
 * throw null does so.
 */
package app.failure;

public abstract class FailureReason {

    public static String describe(int reason) {
        if (reason == 1) {
            return "APP_NOT_RESPONDING";
        }
        if (reason == 2) {
            return "BIND_SERVICE_EXCEPTION";
        }
        if (reason == 3) {
            return "PACKAGE_SIGNATURE_MISMATCHED";
        }
        throw null;
    }
}
