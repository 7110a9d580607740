/*
 * Sends the digital-ID server's requests through one shared OkHttpClient, each queued
 * asynchronously with the caller's Callback, which OkHttp runs on its own worker thread. All but
 * the maintenance check build a flat JSON object with body and POST it; the maintenance status is
 * a GET. logError is package-private and takes an entry that is already built.
 */
package app.ekyc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the digital-ID server: the e-mail OTP, the revocation checks, its maintenance status and
 * its error log. The system property server.url, when set, replaces the base URL.
 */
public class OtpApi {

    private static final String BASE_URL = "https://digitalid.invalid/api/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for all calls, so they share its connection and thread pools.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void requestOtp(String sessionId, String email, Callback callback) {
        post("otp/request", body("sessionId", sessionId, "email", email), callback);
    }

    public static void verifyOtp(String sessionId, String otp, Callback callback) {
        post("otp/verify", body("sessionId", sessionId, "otp", otp), callback);
    }

    /** The name and IC number go to the server only as SHA-256 hashes. */
    public static void revokeVerifyHash(String sessionId, String name, String ic, Callback callback) {
        post("revoke/verify-hash", body("sessionId", sessionId, "nameHash", sha256(name), "icHash", sha256(ic)), callback);
    }

    public static void revokeVerifyFace(String sessionId, String ekycSessionId, Callback callback) {
        post("revoke/verify-face", body("sessionId", sessionId, "ekycSessionId", ekycSessionId), callback);
    }

    public static void maintenanceStatus(Callback callback) {
        client.newCall(new Request.Builder().url(url("maintenance")).get().build()).enqueue(callback);
    }

    static void logError(JSONObject entry, Callback callback) {
        post("error-log", entry, callback);
    }

    private static void post(String path, JSONObject json, Callback callback) {
        Request request = new Request.Builder()
                .url(url(path))
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        client.newCall(request).enqueue(callback);
    }

    private static String url(String path) {
        return System.getProperty("server.url", BASE_URL) + path;
    }

    /**
     * Arguments alternate key and value: body("sessionId", s, "otp", "123456") gives
     * {"sessionId":s,"otp":"123456"}; a null value is written as JSON null, and an odd count runs
     * past the array's end.
     */
    private static JSONObject body(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSON failure, such as a null key, is rethrown unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes, always 64 lowercase characters; a null value throws
     * NullPointerException before hashing.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
