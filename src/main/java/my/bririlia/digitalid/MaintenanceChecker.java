/*
 * Sends the maintenance-status request and hands the outcome to the listener on the activity's UI
 * thread. A successful response must be a JSON object and is passed on parsed. An unsuccessful
 * response passes its raw body as the error, while network failures and parse errors pass their
 * exception message.
 */
package my.bririlia.digitalid;

import android.app.Activity;

import java.io.IOException;

import app.ekyc.JsonResultListener;
import app.ekyc.OtpApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the digital-ID server whether it is under maintenance; answers on the activity's UI thread. */
public class MaintenanceChecker {

    public static void check(Activity activity, JsonResultListener listener) {
        OtpApi.maintenanceStatus(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> listener.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body and status are read on the callback thread, so only plain values cross
                // into the UI-thread lambda.
                String body = response.body().string();
                boolean ok = response.isSuccessful();
                activity.runOnUiThread(() -> {
                    try {
                        if (ok) {
                            listener.onSuccess(new JSONObject(body));
                        } else {
                            listener.onError(body);
                        }
                    } catch (JSONException e) {
                        listener.onError(e.getMessage());
                    }
                });
            }
        });
    }
}
