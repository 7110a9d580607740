// Stand-in for HMS Core's com.huawei.hms.base.common.AbstractSafeParcelable (not served by any registry):
// the base of parcelables written in the field-id format of ParcelWriter.
package com.huawei.hms.base.common;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
