/*
 * Robolectric tests of a base activity's exits, location handling and device report, run through a
 * concrete subclass. Each test builds a fresh activity, and static state in SdkConfig and
 * AppConstants carries values between the activity and the assertions.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.obrarel.e_verification_sdk.ekyc.Ekyc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiClient;
import core.AppConstants;
import util.SdkConfig;

/** Ekyc, waiting for the camera permission, hosts the base's exits. */
@RunWith(RobolectricTestRunner.class)
public class BaseLocationActivityTest {

    @Before
    public void setUp() {
        // Static state is reset before each test, since one test clears the client and others
        // change the location.
        SdkConfig.apiClient = new ApiClient("token", "https://ekyc.example/");
        SdkConfig.apiClient.setSessionId("abc");
        AppConstants.setFacePath("/data/face.jpg", "");
    }

    private static Ekyc start() {
        // setup() drives the activity through create, start and resume, so its startup checks have
        // already run.
        return Robolectric.buildActivity(Ekyc.class, new Intent()).setup().get();
    }

    @Test
    public void finishCancelledAndFinishWithError() {
        Ekyc activity = start();
        AppConstants.setSessionId("abc");
        // Cancelling finishes with RESULT_CANCELED and extras for status, an empty message and the
        // session id set just before.
        activity.finishCancelled();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("CANCELLED", data.getStringExtra("STATUS"));
        assertEquals("", data.getStringExtra("MESSAGE"));
        assertEquals("abc", data.getStringExtra("SESSION_ID"));

        activity = start();
        // An error still returns RESULT_OK with status SUCCESS; the error itself goes into the
        // result JSON, with the given text as both code and message.
        activity.finishWithError("timeout");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("SUCCESS", shadowOf(activity).getResultIntent().getStringExtra("STATUS"));
        assertEquals("{\"status\": \"error\",\"code\": \"timeout\",\"message\": \"timeout\",\"sessionId\":\"abc\"}",
                AppConstants.getResult());

        // a child screen that cancelled ends this one too
        activity = start();
        ((BaseLocationActivity) activity).onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("STATUS", "CANCELLED"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // without an initialised client
        SdkConfig.apiClient = null;
        // Without a client, startup alone records that error, with an empty session id.
        start();
        assertEquals("{\"status\": \"error\",\"code\": \"ObraRelApp is not initialized.\",\"message\": \"ObraRelApp is not initialized.\",\"sessionId\":\"\"}",
                AppConstants.getResult());
    }

    @Test
    public void grantedLocationPermissionsResetOrReadTheLocation() {
        Ekyc activity = start();
        SdkConfig.location = "52.5,13.4";
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Request code 111 with both permissions granted resets the location to "0,0", dropping
        // the earlier value.
        activity.onRequestPermissionsResult(111, asked, granted);
        assertEquals("0,0", SdkConfig.location);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.5);
        fix.setLongitude(101.5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Code 112 reads the last fix instead; the main looper must idle before the location,
        // written as latitude,longitude, is stored.
        activity.onRequestPermissionsResult(112, asked, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.5,101.5", SdkConfig.location);
    }

    @Test
    public void buildDeviceInfoReportsDeviceLocationAndServices() {
        Ekyc activity = start();
        SdkConfig.location = "52.5,13.4";
        // The report is a query string whose location comes from SdkConfig; the service type
        // defaults to gms.
        assertEquals("sdkVer=1.0.0&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL
                + "&os=" + Build.VERSION.RELEASE + "&location=52.5,13.4&applicationId=my.bririlia.signetclient"
                + "&mobileServiceType=gms", activity.buildDeviceInfo());

        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // Installing that package switches the reported service type to hms.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
        assertTrue(activity.buildDeviceInfo().endsWith("&mobileServiceType=hms"));
    }
}
