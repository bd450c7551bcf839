/*
 * Parcelable creator whose createFromParcel ignores the Parcel's contents and returns a fresh
 * ObjectFactory.
 */
package app.factory;

import android.os.Parcel;
import android.os.Parcelable;

public final class SessionCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) { return new ObjectFactory[size]; }

    @Override
    public final Object createFromParcel(Parcel source) { return new ObjectFactory(); }
}
