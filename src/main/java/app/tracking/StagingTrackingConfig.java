/*
 * Supplies the staging tracker identifier, which TrackingPreferences uses as the name of its
 * preferences file.
 */
package app.tracking;

public final class StagingTrackingConfig extends TrackingPreferences {
    @Override
    public final String getTrackerId() {
        return "1bca992e-c98b-4ab7-a789-737ec20fd436-2";
    }
}
