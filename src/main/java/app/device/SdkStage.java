/*
 * Lists four SDK stages; each constant's ordinal follows its declaration order, so INIT is 0.
 */
package app.device;

public enum SdkStage {
    INIT,
    SDK_PHONEPE_USER_ACCOUNT_INIT,
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED,
}
