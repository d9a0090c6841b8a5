/*
 * Rebuilds b objects from a SafeParcel-encoded Parcel. It reads tagged fields until the end offset
 * given by SafeParcelReader.a. Field 1 becomes the version code, field 2 an int result and field 3
 * a Bundle. Unknown field ids are skipped, so a writer with extra fields still parses.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class a_2 implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new b[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int pos = SafeParcelReader.a(parcel);
        int versionCode = 0;
        Bundle bundle = null;
        // Fields absent from the parcel keep these defaults: 0 for both ints and null for the
        // Bundle.
        int result = 0;
        while (parcel.dataPosition() < pos) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id.
            switch (0xffff & header) {
                case 1:
                    versionCode = SafeParcelReader.d(parcel, header);
                    break;
                case 2:
                    result = SafeParcelReader.d(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.j(parcel, header);
                    break;
                default:
                    // Skips the unknown field's payload, so the next readInt lands on a header.
                    SafeParcelReader.b(parcel, header);
                    break;
            }
        }
        SafeParcelReader.q(parcel, pos);
        return new b(versionCode, result, bundle);
    }
}
