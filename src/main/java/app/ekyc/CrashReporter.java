/*
 * Builds a JSON error entry from the message, an optional ID, the reporting context's class name
 * and the device model. It then sends the entry through OtpApi.logError without waiting for or
 * reporting the outcome.
 */
package app.ekyc;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a screen's errors to the digital-ID server's error log. */
public class CrashReporter {

    private final Context context;

    public CrashReporter(Context context) {
        this.context = context;
    }

    public void logError(String message, String id) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("message", message);
            // A null ID is written as JSON null so the key is still present.
            entry.put("id", id == null ? JSONObject.NULL : id);
            entry.put("source", context.getClass().getSimpleName());
            entry.put("device", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.SDK_INT + ")");
        } catch (JSONException e) {
            // If the entry cannot be built, nothing is sent.
            return;
        }
        OtpApi.logError(entry, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; network failures are ignored.
                response.close();
            }
        });
    }
}
