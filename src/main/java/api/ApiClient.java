/*
 * Builds authenticated requests to the eKYC server and runs them asynchronously. Each public call
 * shapes a JSON or multipart body and passes it to post. post fixes the URL, the bearer token and,
 * when one is set, the session header into an ApiRequest; nothing is sent until that request's
 * execute. Responses are read on OkHttp's worker thread and handed to the ApiCallback through a
 * main-looper Handler, so callers may touch views in both branches. The session ID is shared
 * client state, captured when a request is built rather than when it runs.
 */
package api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import callback.ApiCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The eKYC server's API. Each call gives a {@link ApiRequest}; {@code setCallback(cb).execute()}
 * sends it off the main thread and answers on the main thread with the response body, or with an
 * exception carrying the server's message.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MP4 = MediaType.get("video/mp4");
    private static final MediaType JPEG = MediaType.get("image/jpeg");

    /**
     * Reads and writes may each take up to two minutes, which leaves room for the video uploads
     * sent by the liveness and feature calls.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();
    /**
     * Posts every callback to the main thread, since OkHttp itself reports on its own worker
     * threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final String token;
    private final String baseUrl;
    /**
     * Null until set; post copies it only into requests built afterwards, so set it before
     * building the request that needs it.
     */
    private String sessionId;

    public ApiClient(String token, String baseUrl) {
        this.token = token;
        this.baseUrl = baseUrl;
    }

    /**
     * Checks only that both values are non-empty; it does not contact the server.
     */
    public boolean isInitialized() {
        return token != null && !token.isEmpty() && baseUrl != null && !baseUrl.isEmpty();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSessionValid() {
        return sessionId != null && !sessionId.isEmpty();
    }

    /**
     * Returns 32 lowercase hex characters from 16 random bytes; %02x formats a negative byte by
     * its unsigned value, so -1 becomes ff and every byte gives exactly two characters.
     */
    public String newNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) {
            nonce.append(String.format("%02x", b));
        }
        return nonce.toString();
    }

    public ApiRequest openSession() {
        // The body is an empty JSON object; if a session ID is already set, it goes along in the
        // header like any other call.
        return post("api/ekyc/session", RequestBody.create("{}", JSON));
    }

    public ApiRequest verifyLivenessVideo(String name, String icNumber, File video, String deviceInfo) {
        MultipartBody.Builder body = videoForm(video, deviceInfo);
        // addPart leaves a null name or IC number out of the form instead of sending an empty
        // field.
        addPart(body, "name", name);
        addPart(body, "icNumber", icNumber);
        return post("api/ekyc/liveness", body.build());
    }

    public ApiRequest extractFeatures(Bitmap face, File video, boolean exportFace, String deviceInfo) {
        MultipartBody.Builder body = videoForm(video, deviceInfo)
                .addFormDataPart("exportFace", String.valueOf(exportFace));
        // The face image is optional here, unlike in matchFace, which always encodes it.
        if (face != null) {
            body.addFormDataPart("face", "face.jpg", jpeg(face));
        }
        return post("api/ekyc/features", body.build());
    }

    public ApiRequest verifyFeatureVector(String fvSessionId, String nonce, String name, String icNumber, String featureVector) {
        JsonObject json = new JsonObject();
        json.addProperty("fvSessionId", fvSessionId);
        json.addProperty("nonce", nonce);
        json.addProperty("name", name);
        json.addProperty("icNumber", icNumber);
        json.addProperty("featureVector", featureVector);
        return post("api/ekyc/feature-vector/verify", RequestBody.create(json.toString(), JSON));
    }

    public ApiRequest updateUserInfo(String name, String icNumber, String nonce, Double score, Boolean faceIsMatch) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("icNumber", icNumber);
        json.addProperty("nonce", nonce);
        // Gson writes a null score or match flag as JSON null, so both keys are present in the
        // body either way.
        json.addProperty("score", score);
        json.addProperty("faceIsMatch", faceIsMatch);
        return post("api/ekyc/user-info", RequestBody.create(json.toString(), JSON));
    }

    public ApiRequest checkLiveness(File video, String deviceInfo) {
        return post("api/ekyc110/liveness", videoForm(video, deviceInfo).build());
    }

    public ApiRequest matchFace(Bitmap face, String deviceInfo) {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("face", "face.jpg", jpeg(face))
                .addFormDataPart("deviceInfo", deviceInfo)
                .build();
        return post("api/ekyc110/face-match", body);
    }

    public ApiRequest checkLivenessMatching(File video, boolean exportFace, String deviceInfo) {
        MultipartBody body = videoForm(video, deviceInfo)
                .addFormDataPart("exportFace", String.valueOf(exportFace))
                .build();
        return post("api/ekyc110/liveness-matching", body);
    }

    /**
     * Shared start of the video forms: the file goes from disk as video/mp4 under its own name,
     * followed by the device info; callers add further parts before build.
     */
    private static MultipartBody.Builder videoForm(File video, String deviceInfo) {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", video.getName(), RequestBody.create(video, MP4))
                .addFormDataPart("deviceInfo", deviceInfo);
    }

    private static RequestBody jpeg(Bitmap image) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes at JPEG quality 90, fully into memory, before the request body is made.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return RequestBody.create(jpeg.toByteArray(), JPEG);
    }

    private static void addPart(MultipartBody.Builder body, String name, String value) {
        if (value != null) {
            body.addFormDataPart(name, value);
        }
    }

    protected ApiRequest post(String path, RequestBody body) {
        Request.Builder request = new Request.Builder()
                .url(System.getProperty("server.url", baseUrl) + path)
                .header("Authorization", "Bearer " + token)
                .post(body);
        // The header value is read from the field here, at build time, not when execute runs.
        if (sessionId != null) {
            request.header("X-Session-Id", sessionId);
        }
        return new ApiRequest(request.build());
    }

    /** An error answer of the server: the message is the server's, the body its whole JSON. */
    public static class ServerException extends IOException {
        /**
         * The raw error body, kept for callers that need fields beyond the message.
         */
        public final String body;

        ServerException(String message, String body) {
            super(message);
            this.body = body;
        }
    }

    /**
     * Inner class so it can use the client's OkHttpClient and main Handler; set the callback
     * before execute, because both outcomes call it.
     */
    public class ApiRequest {
        private final Request request;
        private ApiCallback callback;

        ApiRequest(Request request) {
            this.request = request;
        }

        public ApiRequest setCallback(ApiCallback callback) {
            this.callback = callback;
            return this;
        }

        public void execute() {
            http.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body and closes it; doing this here keeps the
                    // network read off the main thread.
                    String body = response.body().string();
                    // Any non-2xx status becomes a ServerException whose message messageOf picks
                    // from the body.
                    if (response.isSuccessful()) {
                        mainHandler.post(() -> callback.onSuccess(body));
                    } else {
                        ServerException error = new ServerException(messageOf(body, response.code()), body);
                        mainHandler.post(() -> callback.onError(error));
                    }
                }
            });
        }
    }

    /**
     * Falls back to the status code when the body is not a JSON object with a message:
     * {"message":"Bad id"} with 400 gives Bad id, while an empty or plain-text body makes
     * getAsJsonObject throw, which is caught, and gives HTTP 400.
     */
    private static String messageOf(String body, int code) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("message")) {
                return json.get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        return "HTTP " + code;
    }
}
