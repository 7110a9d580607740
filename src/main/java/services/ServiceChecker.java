/*
 * One shared instance passes GoogleApiAvailability's Play services result code through unchanged;
 * callers compare it with ConnectionResult.SUCCESS.
 */
package services;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class ServiceChecker {

    /**
     * Made when the class loads; the class has no other fields.
     */
    private static final ServiceChecker INSTANCE = new ServiceChecker();

    public static ServiceChecker getInstance() {
        return INSTANCE;
    }

    /** 0 (ConnectionResult.SUCCESS) when Google Play services are usable. */
    public int isGoogleServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
