/*
 * Maps three fixed status names to integer codes: CONSENT_INTENT gives 1, SAVED_INSTRUMENTS gives
 * 2 and UNKNOWN gives 3.
 */
package app.config;

public abstract class StatusType {
    public static int valueOf(String name) {
        if (name != null) {
            if (name.equals("CONSENT_INTENT")) {
                return 1;
            }
            if (name.equals("SAVED_INSTRUMENTS")) {
                return 2;
            }
            if (name.equals("UNKNOWN")) {
                return 3;
            }
            // Any other non-null name throws IllegalArgumentException with the name appended,
            // including a name that differs only in case, such as "unknown".
            throw new IllegalArgumentException("No enum constant com.valdano.intent.sdk.network.models.getInstruments.GetInstrumentsResponseNetwork.Type."
                    .concat(name));
        }
        // Null is caught before any comparison, so it raises NullPointerException instead of the
        // argument error.
        throw new NullPointerException("Name is null");
    }
}
