/*
 * Picks the newest last-known location among the enabled LocationManager providers and completes
 * the task at once, rather than asking HMS Core's fused location service.
 */
package com.huawei.hms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import taskapi.Task;
import taskapi.TaskCompletionSource;

/**
 * Stands in for HMS Core's FusedLocationProviderClient (not served by any public registry): the
 * last known location of the device's location providers, newest first.
 */
public class FusedLocationProviderClient {
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task getLastLocation() {
        TaskCompletionSource source = new TaskCompletionSource();
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            source.setResult(best);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
