/*
 * Sets up a shared ApiClient and a cache folder in SdkConfig, then opens a server session. The
 * session ID is stored back on that client before the caller's callback runs. Errors reach the
 * callback as JSON text, either the server's own body or a status/code/message object built for
 * other failures.
 */
package ekycsdk;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import api.ApiClient;
import callback.ApiCallback;
import callback.EkycCallback;
import core.AppConstants;
import util.SdkConfig;

/**
 * The SDK's entry: initialise it with the caller's token and the eKYC server, open a session with
 * {@link #prepare}, start the eKYC screen, then read {@link #getResult()}.
 */
public class EkycClient {

    /**
     * Must run before prepare, which reads SdkConfig.apiClient. Each call replaces the client that
     * prepare and later calls use.
     */
    public void initialize(Context context, String token, String baseUrl) {
        SdkConfig.apiClient = new ApiClient(token, baseUrl);
        SdkConfig.storage = new File(context.getCacheDir(), "ekyc").getPath();
    }

    public static void prepare(EkycCallback callback) {
        SdkConfig.apiClient.openSession().setCallback(new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                // Expects a JSON object with a string sessionId. A missing field or a different
                // shape throws here, inside the success callback.
                JsonObject json = JsonParser.parseString((String) res).getAsJsonObject();
                String sessionId = json.get("sessionId").getAsString();
                SdkConfig.apiClient.setSessionId(sessionId);
                callback.onSuccess(res);
            }

            @Override
            public void onError(Exception ex) {
                if (ex instanceof ApiClient.ServerException) {
                    callback.onError(((ApiClient.ServerException) ex).body);
                } else {
                    // A failure other than a server error, such as a network exception, becomes
                    // {"status":"error","code":"network","message":...}. String.valueOf turns a
                    // null message into "null".
                    JsonObject error = new JsonObject();
                    error.addProperty("status", "error");
                    error.addProperty("code", "network");
                    error.addProperty("message", String.valueOf(ex.getMessage()));
                    callback.onError(error.toString());
                }
            }
        }).execute();
    }

    public static String getResult() {
        return AppConstants.getResult();
    }
}
