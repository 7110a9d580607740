/*
 * Shared base for the SDK's activities: it keeps a "lat,lon" string in SdkConfig.location from the
 * last known fused location, builds a device description string, shows progress and exit dialogs,
 * and ends the activity by cancelling, failing or succeeding. Every finish path calls resetState
 * first, and an error is reported through the success path as a JSON string. onCreate sets the
 * activity, context and location client fields that the other methods rely on, and finishes with
 * an error when the shared API client is missing or not initialized.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.otaliastudios.cameraview.controls.Facing;
import core.AppConstants;
import core.ResString;
import taskapi.OnSuccessListener;
import util.BitmapHelper;
import util.SdkConfig;

public abstract class BaseLocationActivity extends AppCompatActivity {

    protected String className;
    protected Activity activity;
    protected Context context;
    protected View rootView;
    protected FusedLocationProviderClient locationClient;
    private ProgressDialog progressDialog;

    private final String[] permissions =
            new String[]{Manifest.permission.CAMERA};

    /**
     * The location starts as "0,0" and keeps that value if no last location arrives or it is null.
     * The listener later overwrites it asynchronously with latitude and longitude, e.g.
     * "52.1,4.3", so buildDeviceInfo called before the callback still sees "0,0".
     */
    private void requestLocation() {
        SdkConfig.location = "0,0";

        locationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object locationResult) {
                        onLocation((Location) locationResult);
                    }

                    public void onLocation(Location location) {
                        if (location != null) {
                            SdkConfig.location = location.getLatitude() + "," + location.getLongitude();
                        }
                    }
                });
    }

    private void resetLocation() {
        SdkConfig.location = "0,0";
    }

    private String getAppPackageName() {
        return getApplicationContext().getPackageName();
    }

    private void closeWithoutResult(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void showProgressDialog(String title, String message) {
        progressDialog = ProgressDialog.show(context, title, message, true);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finishCancelled();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Builds an alert dialog on the root view's context whose OK button ends the activity with
     * RESULT_CANCELED and no data. Callers may replace the positive button, as onBackPressed does,
     * and rootView must be set before calling.
     */
    public AlertDialog.Builder createMessageDialog(String title, String message) {
        return new AlertDialog.Builder(this.rootView.getContext(),
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> closeWithoutResult(dialog, which));
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any dialog already showing is dismissed first. The new one is then created on the UI thread,
     * so callers on background threads can use this.
     */
    public void showProgressSafely(String title, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        activity.runOnUiThread(() -> showProgressDialog(title, message));
    }

    /**
     * Clears the session id, the message and the bitmap cache in SdkConfig.storage. Each finish
     * method calls it before finishing so that a later run starts without stale session data.
     */
    protected void resetState() {
        AppConstants.setSessionId("");
        AppConstants.setMessage("");
        new BitmapHelper().clearCache(SdkConfig.storage);
    }

    /**
     * Only a case-insensitive "BACK" gives BACK: "back" gives BACK, while null or "rear" gives
     * FRONT.
     */
    public Facing parseCameraFacing(String facing) {
        if (facing == null) {
            return Facing.FRONT;
        }

        return facing.equalsIgnoreCase("BACK")
                ? Facing.BACK : Facing.FRONT;
    }

    /**
     * Reports cancellation with the cancelled status string, an empty message and the API client's
     * current session id. resetState runs first, but it does not touch the client itself.
     */
    protected void finishCancelled() {
        resetState();

        Intent data = new Intent();
        data.putExtra("STATUS", getResources().getString(ResString.cancelledStatus));
        data.putExtra("MESSAGE", "");
        data.putExtra("SESSION_ID", SdkConfig.apiClient.getSessionId());
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * The message is used as both code and message: "timeout" with session "s1" gives {"status":
     * "error","code": "timeout","message": "timeout","sessionId":"s1"}. A missing client or
     * session id leaves sessionId empty. Delivery goes through finishWithSuccess, so callers get
     * RESULT_OK and must read the stored JSON to detect the error.
     */
    protected void finishWithError(String message) {
        resetState();
        String sessionId = SdkConfig.apiClient == null || SdkConfig.apiClient.getSessionId() == null ? "" : SdkConfig.apiClient.getSessionId();
        String errorTemplate = "{\"status\": \"error\",\"code\": \"%s\",\"message\": \"%s\",\"sessionId\":\"%s\"}";
        String errorResult = String.format(errorTemplate, message, message, sessionId);
        finishWithSuccess(errorResult);
    }

    /**
     * The payload is stored through AppConstants.setResultJson, not in the Intent. The Intent
     * carries only the success status.
     */
    protected void finishWithSuccess(String resultString) {
        resetState();
        AppConstants.setResultJson(resultString);

        Intent data = new Intent();
        data.putExtra("STATUS", getResources().getString(ResString.successStatus));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Fields are joined by "&", e.g.
     * "sdkVer=...&model=...&location=0,0&applicationId=...&mobileServiceType=gms". Values are not
     * URL-encoded, and location is whatever requestLocation last stored.
     */
    protected String buildDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();

        deviceInfo.append("sdkVer=");
        deviceInfo.append(getString(ResString.sdkVersion));
        deviceInfo.append("&");

        deviceInfo.append("manufacturer=");
        deviceInfo.append(Build.MANUFACTURER);
        deviceInfo.append("&");

        deviceInfo.append("model=");
        deviceInfo.append(Build.MODEL);
        deviceInfo.append("&");

        deviceInfo.append("os=");
        deviceInfo.append(Build.VERSION.RELEASE);
        deviceInfo.append("&");

        deviceInfo.append("location=");
        deviceInfo.append(SdkConfig.location);
        deviceInfo.append("&");

        deviceInfo.append("applicationId=");
        deviceInfo.append(getAppPackageName());
        deviceInfo.append("&");

        // The type is "hms" only when Huawei Mobile Services report SUCCESS. Any other result code
        // is reported as "gms".
        int result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this);
        String mobileServiceType = result == ConnectionResult.SUCCESS ? "hms" : "gms";
        deviceInfo.append("mobileServiceType=");
        deviceInfo.append(mobileServiceType);

        return deviceInfo.toString();
    }

    /**
     * When a child activity returns RESULT_CANCELED with the cancelled status string, this
     * activity also cancels, passing the cancellation up the chain. Other results are left to
     * subclasses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED && data != null) {
            String statusCode = data.getStringExtra("STATUS");
            if (statusCode != null && statusCode.equals(getResources().getString(ResString.cancelledStatus))) {
                finishCancelled();
            }
        }
    }

    /**
     * super is not called, so without a rootView the back press is ignored. With one, "yes"
     * cancels through finishCancelled and "no" keeps the activity open.
     */
    @Override
    public void onBackPressed() {
        if (rootView != null) {
            createMessageDialog("Exit", "Do you want to exit the process?")
                    .setPositiveButton(android.R.string.yes,
                            (dialog, which) -> onExitConfirmed(dialog, which))
                    .setNegativeButton(android.R.string.no,
                            (dialog, which) -> ignoreDialogClick(dialog, which))
                    .create()
                    .show();
        }
    }

    /**
     * The fields are assigned before the initialization check because finishWithError and the
     * dialogs depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        className = getClass().getSimpleName();
        this.activity = this;
        this.context = this;
        this.locationClient = new FusedLocationProviderClient(this);

        ApiClient apiClient = SdkConfig.apiClient;
        if (apiClient == null || !apiClient.isInitialized()) {
            finishWithError("ObraRelApp is not initialized.");
        }
    }

    /**
     * Dismisses a progress dialog that is still open so that it does not outlive the activity
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    /**
     * For request code 111 with the results granted, the location is only reset to "0,0". For 112
     * it is fetched through requestLocation. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                resetLocation();
            }
        } else if (requestCode == 112) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
