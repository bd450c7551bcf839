/*
 * Parcelable creator that rebuilds a Request from a Parcel and allocates typed Request arrays.
 */
package app.event;

import android.os.Parcel;
import android.os.Parcelable;

public final class RequestCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) { return new Request[size]; }

    @Override
    public final Object createFromParcel(Parcel source) { return new Request(source); }
}
