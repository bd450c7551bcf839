/*
 * Builds once, at class load, a table from PhonePeEnvironment ordinal to switch case number.
 */
package app.factory;

import com.valdano.intent.sdk.api.models.PhonePeEnvironment;

public abstract class EnvironmentSwitchMap {

    // Ordinal lookup table for switches over PhonePeEnvironment.
    public static final int[] $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment;

    static {
        int[] map = new int[PhonePeEnvironment.values().length];
        // SANDBOX maps to 1 and STAGE_SIMULATOR to 2; every other constant stays 0, the default
        // case.
        map[PhonePeEnvironment.SANDBOX.ordinal()] = 1;
        map[PhonePeEnvironment.STAGE_SIMULATOR.ordinal()] = 2;
        $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment = map;
    }
}
