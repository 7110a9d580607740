// Stand-in for HMS Core's com.huawei.hms.feature.dynamic.IObjectWrapper (not served by any registry):
// an object handed across a binder as a binder.
package com.huawei.hms.feature.dynamic;

import android.os.IInterface;

public interface IObjectWrapper extends IInterface {
}
