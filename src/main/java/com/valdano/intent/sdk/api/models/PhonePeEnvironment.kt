package com.valdano.intent.sdk.api.models

/**
 * The backend environment the SDK talks to. UAT and SANDBOX_STAGE are other names for SANDBOX
 * and STAGE_SIMULATOR.
 */
enum class PhonePeEnvironment {
    RELEASE,
    SANDBOX,
    STAGE,
    STAGE_SIMULATOR;

    companion object {
        /**
         * valueOf("UAT") throws, because the aliases are fields, not enum constants.
         */
        @JvmField
        val UAT = SANDBOX

        @JvmField
        val SANDBOX_STAGE = STAGE_SIMULATOR
    }
}
