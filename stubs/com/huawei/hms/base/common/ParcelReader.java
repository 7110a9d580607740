// Stand-in for HMS Core's com.huawei.hms.base.common.ParcelReader (not served by any registry):
// reads the field-id format of ParcelWriter; an absent id gives the default, an empty field null.
package com.huawei.hms.base.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParcelReader {
    private final Parcel parcel;
    private final Map<Integer, int[]> fields = new HashMap<>();
    private final int end;

    public ParcelReader(Parcel parcel) {
        this.parcel = parcel;
        if (parcel.readInt() != ParcelWriter.OBJECT_HEADER) {
            throw new IllegalArgumentException("not a field-id parcel at " + (parcel.dataPosition() - 4));
        }
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        this.end = start + size;
        while (parcel.dataPosition() < this.end) {
            int id = parcel.readInt();
            int fieldSize = parcel.readInt();
            this.fields.put(id, new int[]{parcel.dataPosition(), fieldSize});
            parcel.setDataPosition(parcel.dataPosition() + fieldSize);
        }
        if (parcel.dataPosition() != this.end) {
            throw new IllegalArgumentException("field overruns the object: " + parcel.dataPosition());
        }
    }

    // Moves to the field and returns true when it holds a value.
    private boolean seek(int id) {
        int[] field = this.fields.get(id);
        if (field == null) {
            return false;
        }
        this.parcel.setDataPosition(field[0]);
        return true;
    }

    private boolean isEmpty(int id) {
        return this.fields.get(id)[1] == 0;
    }

    public int readInt(int id, int def) {
        return seek(id) ? this.parcel.readInt() : def;
    }

    public long readLong(int id, long def) {
        return seek(id) ? this.parcel.readLong() : def;
    }

    public float readFloat(int id, float def) {
        return seek(id) ? this.parcel.readFloat() : def;
    }

    public boolean readBoolean(int id, boolean def) {
        return seek(id) ? this.parcel.readInt() != 0 : def;
    }

    public Float readFloatObject(int id, Float def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : this.parcel.readFloat();
    }

    public byte[] createByteArray(int id, byte[] def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : this.parcel.createByteArray();
    }

    public Bundle readBundle(int id, Bundle def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : this.parcel.readBundle(ParcelReader.class.getClassLoader());
    }

    public <T> T readParcelable(int id, Parcelable.Creator<T> creator, T def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : creator.createFromParcel(this.parcel);
    }

    public <T> List<T> createTypedList(int id, Parcelable.Creator<T> creator, List<T> def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : this.parcel.createTypedArrayList(creator);
    }

    public <T> T[] createTypedArray(int id, Parcelable.Creator<T> creator, T[] def) {
        if (!seek(id)) {
            return def;
        }
        return isEmpty(id) ? null : this.parcel.createTypedArray(creator);
    }

    // Leaves the parcel after this object, so what follows it can be read.
    public void finish() {
        this.parcel.setDataPosition(this.end);
    }
}
