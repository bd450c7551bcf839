/*
 * Supplies the production tracker identifier, which TrackingPreferences uses as the name of its
 * preferences file.
 */
package app.tracking;

public final class ProductionTrackingConfig extends TrackingPreferences {
    @Override
    public final String getTrackerId() {
        return "041f5b3b-3c24-4c58-91f5-e86e66514541";
    }
}
