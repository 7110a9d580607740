/*
 * Static helpers shared by the ekyc110 tests. openSession initialises the SDK against
 * StandInServer, asks EkycClient.prepare for a session, and waits for it to become valid. document
 * then posts ID sides to the server under that session's id, so openSession must run first. await
 * pumps the main looper while OkHttp answers on other threads, and result parses the JSON stored
 * in AppConstants. jpeg and clip build test media: a grey JPEG and a grey H.264 MP4.
 */
package com.obrarel.ekyc110;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.RuntimeEnvironment;

import callback.EkycCallback;
import core.AppConstants;
import ekycsdk.EkycClient;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.StandInServer;
import util.SdkConfig;

/** Session, uploads and waiting shared by the ekyc110 tests. */
public final class Ekyc110Tests {
    private Ekyc110Tests() {
    }

    /** Initialises the SDK against the stand-in server and opens a session through EkycClient.prepare. */
    public static void openSession(boolean camera) throws Exception {
        StandInServer.start();
        // The result and captured face are static, so they are cleared to keep the last test's
        // values from leaking in.
        AppConstants.setResultJson("");
        SdkConfig.capturedFace = null;
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        new EkycClient().initialize(RuntimeEnvironment.getApplication(), "token", "https://ekyc.example/");
        EkycClient.prepare(new EkycCallback() {
            @Override
            public void onSuccess(Object json) {
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // onSuccess does nothing, so the wait is on the client's own session state.
        await(() -> SdkConfig.apiClient.isSessionValid());
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idle plus a 20 ms sleep, about 10 s, and then fails with
        // "timed out", unlike a wait that only returns.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static JsonObject result() {
        return JsonParser.parseString(AppConstants.getResult()).getAsJsonObject();
    }

    public static byte[] jpeg(int width, int height, int gray) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // gray goes into each of R, G and B under full alpha, so gray 128 gives 0xff808080. A
        // value above 255 would spill into the next channel.
        bitmap.eraseColor(0xff000000 | gray << 16 | gray << 8 | gray);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An H.264 MP4 of plain grey frames. */
    public static File clip(File file, int frames, int gray) throws Exception {
        // Frames are encoded at 15 per second, and each is a 32 x 32 picture.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 15);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(32, 32, ColorSpace.RGB);
            // jcodec pictures store samples as signed bytes offset by 128, so a gray of 128 is
            // written as 0.
            java.util.Arrays.fill(picture.getPlaneData(0), (byte) (gray - 128));
            encoder.encodeNativeFrame(picture);
        }
        // finish() completes the MP4 file. Without it the clip is not finished.
        encoder.finish();
        return file;
    }

    /** The eKYC server's record of one side of the session's ID document. */
    public static void document(String side, String idNumber, int width, int height, int gray) throws Exception {
        // The side, ID number and a JPEG of the given size and grey level are sent as a multipart
        // form, with the country "MYS" and type "ID" fixed.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("side", side)
                .addFormDataPart("countryCode", "MYS")
                .addFormDataPart("idType", "ID")
                .addFormDataPart("idNumber", idNumber)
                .addFormDataPart("image", "id.jpg", RequestBody.create(jpeg(width, height, gray), MediaType.get("image/jpeg")))
                .build();
        // The base URL is read from the server.url system property, and the session header comes
        // from the current SdkConfig.apiClient.
        Request request = new Request.Builder()
                .url(System.getProperty("server.url") + "api/ekyc110/document")
                .header("Authorization", "Bearer token")
                .header("X-Session-Id", SdkConfig.apiClient.getSessionId())
                .post(body)
                .build();
        // The call runs synchronously, and try-with-resources closes the response. Any non-2xx
        // answer fails with the server's body text.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new AssertionError(response.body().string());
            }
        }
    }
}
