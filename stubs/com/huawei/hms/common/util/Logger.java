package com.huawei.hms.common.util;

import android.util.Log;

/**
 * Stand-in for HMS Core's logger (com.huawei.hms.common.util.Logger), which no registry serves:
 * writes to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
