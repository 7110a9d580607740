// Stand-in for HMS Core's com.huawei.hms.base.common.ParcelWriter (not served by any registry).
// Format: an object header (magic, size) followed by fields, each an id, a size and the value, so a
// reader can skip unknown ids and give defaults for absent ones. A null value is left out, or with
// writeNull written as an empty field that reads back as null.
package com.huawei.hms.base.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {
    static final int OBJECT_HEADER = 0x4F45;

    private final Parcel parcel;

    public ParcelWriter(Parcel parcel) {
        this.parcel = parcel;
    }

    private int beginField(int id) {
        this.parcel.writeInt(id);
        this.parcel.writeInt(0);
        return this.parcel.dataPosition();
    }

    private void finishField(int start) {
        int end = this.parcel.dataPosition();
        this.parcel.setDataPosition(start - 4);
        this.parcel.writeInt(end - start);
        this.parcel.setDataPosition(end);
    }

    // Returns false when nothing more is to be written for a null value.
    private boolean writeIfNull(int id, Object value, boolean writeNull) {
        if (value != null) {
            return true;
        }
        if (writeNull) {
            finishField(beginField(id));
        }
        return false;
    }

    public int beginObjectHeader() {
        return beginField(OBJECT_HEADER);
    }

    public void finishObjectHeader(int start) {
        finishField(start);
    }

    public void writeInt(int id, int value) {
        int start = beginField(id);
        this.parcel.writeInt(value);
        finishField(start);
    }

    public void writeLong(int id, long value) {
        int start = beginField(id);
        this.parcel.writeLong(value);
        finishField(start);
    }

    public void writeFloat(int id, float value) {
        int start = beginField(id);
        this.parcel.writeFloat(value);
        finishField(start);
    }

    public void writeBoolean(int id, boolean value) {
        writeInt(id, value ? 1 : 0);
    }

    public void writeFloatObject(int id, Float value, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            writeFloat(id, value);
        }
    }

    public void writeByteArray(int id, byte[] value, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            int start = beginField(id);
            this.parcel.writeByteArray(value);
            finishField(start);
        }
    }

    public void writeBundle(int id, Bundle value, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            int start = beginField(id);
            this.parcel.writeBundle(value);
            finishField(start);
        }
    }

    public void writeParcelable(int id, Parcelable value, int flags, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            int start = beginField(id);
            value.writeToParcel(this.parcel, flags);
            finishField(start);
        }
    }

    public <T extends Parcelable> void writeTypedList(int id, List<T> value, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            int start = beginField(id);
            this.parcel.writeTypedList(value);
            finishField(start);
        }
    }

    public <T extends Parcelable> void writeTypedArray(int id, T[] value, int flags, boolean writeNull) {
        if (writeIfNull(id, value, writeNull)) {
            int start = beginField(id);
            this.parcel.writeTypedArray(value, flags);
            finishField(start);
        }
    }
}
