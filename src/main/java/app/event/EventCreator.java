package app.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator that rebuilds a BaseEvent through its Parcel constructor.
 */
public final class EventCreator implements Parcelable.Creator<BaseEvent> {

    @Override
    public final BaseEvent[] newArray(int size) { return new BaseEvent[size]; }

    /**
     * Always yields a BaseEvent, whatever subclass was written.
     */
    @Override
    public final BaseEvent createFromParcel(Parcel source) { return new BaseEvent(source); }
}
