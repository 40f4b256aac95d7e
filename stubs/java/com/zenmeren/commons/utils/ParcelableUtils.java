// Stand-in for the maker's commons library (not available): booleans in a Parcel as one byte.
package com.zenmeren.commons.utils;

import android.os.Parcel;

public class ParcelableUtils {

    public static void encodeBoolean(Parcel parcel, boolean value) {
        parcel.writeByte((byte) (value ? 1 : 0));
    }

    public static boolean decodeBoolean(Parcel parcel) {
        return parcel.readByte() != 0;
    }
}
