/*
 * Lists the three instrument kinds that can be selected: ACCOUNT, PPE_DIRECT and FLASHPE.
 */
package app.device;

public enum SelectedInstrumentType {
    ACCOUNT,
    PPE_DIRECT,
    FLASHPE
}
