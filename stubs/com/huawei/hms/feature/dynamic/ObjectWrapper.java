// Stand-in for HMS Core's com.huawei.hms.feature.dynamic.ObjectWrapper (not served by any registry):
// wraps an object (the application context) in a binder for the detector service.
package com.huawei.hms.feature.dynamic;

import android.os.Binder;
import android.os.IBinder;

public final class ObjectWrapper extends Binder implements IObjectWrapper {
    private final Object wrapped;

    private ObjectWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static IObjectWrapper wrap(Object object) {
        return new ObjectWrapper(object);
    }

    // The wrapped object, or null for a binder that is no ObjectWrapper.
    public static Object unwrap(IBinder binder) {
        return binder instanceof ObjectWrapper ? ((ObjectWrapper) binder).wrapped : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
