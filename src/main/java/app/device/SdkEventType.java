/*
 * Names five SDK events: instruments being ready, showing or hiding the link button, and whether
 * consent was given.
 */
package app.device;

public enum SdkEventType {
    ON_INSTRUMENTS_READY,
    SHOW_LINK_BUTTON,
    HIDE_LINK_BUTTON,
    ON_CONSENT_GIVEN,
    ON_CONSENT_NOT_GIVEN,
}
