/*
 * Builds at class load an ordinal table for switches over PhonePeEnvironment: SANDBOX gives 1,
 * STAGE 2, STAGE_SIMULATOR 3, any other constant 0.
 */
package app.network;

import com.valdano.intent.sdk.api.models.PhonePeEnvironment;

public abstract class SandboxSwitchMap {

    // Ordinal lookup table for switches over PhonePeEnvironment.
    public static final int[] $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment;

    static {
        int[] map = $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment = new int[PhonePeEnvironment.values().length];
        // Each assignment is guarded on its own, so a constant absent from the loaded enum leaves
        // only its slot at 0.
        try {
            map[PhonePeEnvironment.SANDBOX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment[PhonePeEnvironment.STAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$phonepe$intent$sdk$api$models$PhonePeEnvironment[PhonePeEnvironment.STAGE_SIMULATOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }

}
