package com.huawei.hms.api;

/** Stands in for HMS Core's ConnectionResult (not served by any public registry): the result codes. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
