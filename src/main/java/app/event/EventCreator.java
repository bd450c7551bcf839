package app.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator that rebuilds a BaseEvent2 through its Parcel constructor.
 */
public final class EventCreator implements Parcelable.Creator<BaseEvent2> {

    @Override
    public final BaseEvent2[] newArray(int size) { return new BaseEvent2[size]; }

    @Override
    public final BaseEvent2 createFromParcel(Parcel source) { return new BaseEvent2(source); }
}
