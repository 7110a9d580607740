/*
 * Builds the JSON answer strings and keeps a per-install secret in the "SignetClient_Pref" file,
 * the same file SigningSession reads clientCert, name and ic from.
 */
package my.bririlia.signetclient;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** The JSON answers returned in the "data" extra, and the device secret. */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static String buildResponse(Context context, String status, String action, String payload) {
        try {
            // The keys are fixed literals, so put cannot throw here. A null payload removes the
            // "data" key, giving for example {"status":"0","action":"6"}.
            return new JSONObject().put("status", status).put("action", action).put("data", payload).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String buildSignedResponse(Context context, String status, String action, String certNo, String signedPayload) {
        try {
            return new JSONObject().put("status", status).put("action", action).put("certNo", certNo).put("signedData", signedPayload).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The device secret kept in the "uuid" preference, made on first use. */
    public static String getDeviceSecret(Context context) {
        SharedPreferences pref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        String uid = pref.getString("uuid", "");
        // An empty value means no secret was made yet. The random UUID is stored, so each later
        // call gives the same 36-character text.
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            pref.edit().putString("uuid", uid).apply();
        }
        return uid;
    }
}
