/*
 * Robolectric tests for the face-liveness screen. They feed it synthetic NV21 frames through
 * CameraViewDriver and read the hint it shows in the status text for each one.
 * finishAfterRecording then reports a recorded video, waits for the asynchronous upload to
 * StandInServer to end the activity, and parses the JSON written through AppConstants. setUp
 * starts the server, initialises the SDK and waits for EkycClient.prepare to succeed, so each test
 * begins with an open session and camera permission. Other cases cover active liveness prompts,
 * the LIVENESS_METHOD merge, a failed upload, a missing SDK client, and the choice of the HMS
 * variant.
 */
package com.obrarel.e_verification_sdk.faceliveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.ekyc.Ekyc;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.CameraViewDriver;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import callback.EkycCallback;
import core.AppConstants;
import core.ResId;
import ekycsdk.EkycClient;
import server.StandInServer;
import util.SdkConfig;

/**
 * The camera view is 480 x 640, so its outer frame is (50, 80, 430, 600) and its inner frame
 * (120, 240, 360, 440). Frames are 640 x 480 sensor images turned 90 degrees to upright and mirrored,
 * so a face at view rect (l, t, r, b) lies at (t, l, b, r) in the sensor image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp")
public class FaceLivenessMatchingAutoTest {
    /**
     * The sensor frame is landscape, 640 x 480, while the view is portrait, 480 x 640. The driver
     * is told to turn frames by 90 degrees.
     */
    private static final int W = 640;
    private static final int H = 480;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        new EkycClient().initialize(RuntimeEnvironment.getApplication(), "token", "https://ekyc.example/");
        // A one-element array lets the anonymous callback set a flag, because a captured local
        // must be effectively final.
        boolean[] ready = new boolean[1];
        EkycClient.prepare(new EkycCallback() {
            @Override
            public void onSuccess(Object json) {
                ready[0] = true;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // prepare answers asynchronously, so the test pumps the main looper until onSuccess has
        // set the flag.
        waitFor(() -> ready[0]);
        AppConstants.setFacePath("", "");
        // With the camera already granted, the screen starts without stopping to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Runs at most 600 rounds of idle plus a 50 ms sleep, about 30 s. Unlike Ekyc110Tests.await it
     * does not fail on timeout, so the caller's next assertions catch a stall. The last idle runs
     * work posted after the final check.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sensor frame with a skin-toned face over a darker background. */
    static byte[] faceAt(int l, int t, int r, int b) {
        // The arguments are view coordinates, which the test swaps into sensor ones. Sensor
        // columns t..b-1 and rows l..r-1 are face. For example, faceAt(90, 160, 390, 520) fills
        // columns 160–519 of rows 90–389 with luma 180, against a background of 60.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean face = x >= t && x < b && y >= l && y < r;
                nv21[y * W + x] = (byte) (face ? 180 : 60);
                // The interleaved chroma plane follows the W*H luma bytes, with one pair per 2 x 2
                // block. x & ~1 picks the pair's first byte. For x = 161, y = 91 the index is W*H
                // + 45*640 + 160.
                int chroma = W * H + (y / 2) * W + (x & ~1);
                // Background sets neutral 128 only from the block's even-even pixel, while every
                // face pixel writes 155/105. So any block that contains a face pixel ends with
                // face chroma, whatever order the pixels come in.
                if (face || (x % 2 == 0 && y % 2 == 0)) {
                    nv21[chroma] = (byte) (face ? 155 : 128);
                    nv21[chroma + 1] = (byte) (face ? 105 : 128);
                }
            }
        }
        return nv21;
    }

    /** The in-position face with dark eyes (40 wide) and mouth (10 high) from these view columns. */
    private static byte[] face(int leftEye, int rightEye, int eyeHeight, int mouth, int mouthWidth) {
        // The base is the in-position face that the first test expects to give "Hold still".
        byte[] nv21 = faceAt(90, 160, 390, 520);
        // Each feature is a view rect {l, t, r, b}. The eyes span rows 290 to 290 + eyeHeight, and
        // the mouth spans rows 425–435 with the given width.
        int[][] features = {{leftEye, 290, leftEye + 40, 290 + eyeHeight}, {rightEye, 290, rightEye + 40, 290 + eyeHeight},
                {mouth, 425, mouth + mouthWidth, 435}};
        for (int[] f : features) {
            // As in faceAt, view columns become sensor rows, so y walks l..r and x walks t..b.
            // Only luma is darkened, to 30, and chroma keeps the face tone.
            for (int y = f[0]; y < f[2]; y++) {
                for (int x = f[1]; x < f[3]; x++) {
                    nv21[y * W + x] = 30;
                }
            }
        }
        return nv21;
    }

    static String show(FaceLivenessMatchingAuto activity, byte[] frame) throws Exception {
        // The idle lets the status update that the frame posted run before the text is read.
        CameraViewDriver.sendFrame(activity.findViewById(ResId.CAMERA_VIEW), frame, W, H, 90);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(ResId.STATUS_TEXT)).getText().toString();
    }

    private static <T extends FaceLivenessMatchingAuto> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static JsonObject finishAfterRecording(FaceLivenessMatchingAuto activity) throws Exception {
        // Twelve in-position frames come before the video is reported as taken.
        for (int i = 0; i < 12; i++) {
            show(activity, faceAt(90, 160, 390, 520));
        }
        CameraView view = activity.findViewById(ResId.CAMERA_VIEW);
        // The file is named video.mp4, and the first test expects the exported videoPath to point
        // at a non-empty video_converted.mp4.
        CameraViewDriver.videoTaken(view, new File(activity.getExternalFilesDir(null), "video.mp4"));
        // The upload answers asynchronously, so the test waits for the activity to finish before
        // it reads the result.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return JsonParser.parseString(AppConstants.getResult()).getAsJsonObject();
    }

    @Test
    public void framesGiveTheirHintsAndInPositionRecordsAndUploads() throws Exception {
        FaceLivenessMatchingAuto activity = start(FaceLivenessMatchingAuto.class,
                new Intent().putExtra("FACE_VERIFY_METHOD", "EXTRACT"));
        // The rect 200–280 by 300–380 lies wholly inside the inner frame (120, 240, 360, 440).
        assertEquals("Too far. Move the phone closer.", show(activity, faceAt(200, 300, 280, 380)));
        // This rect reaches past the outer frame (50, 80, 430, 600) on every side.
        assertEquals("Too close. Move the phone further away.", show(activity, faceAt(20, 40, 460, 620)));
        // This 100 x 100 rect in the corner lies mostly outside both frames.
        assertEquals("No face found. Place your face inside the circle.", show(activity, faceAt(0, 0, 100, 100)));
        // This rect lies between the inner and outer frames.
        assertEquals("Hold still", show(activity, faceAt(90, 160, 390, 520)));

        JsonObject faceResult = finishAfterRecording(activity).getAsJsonObject("faceResult");
        assertEquals("success", faceResult.get("status").getAsString());
        // The exported sessionId is the one opened in setUp.
        assertEquals(SdkConfig.apiClient.getSessionId(), faceResult.get("sessionId").getAsString());
        assertTrue(faceResult.getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        File video = new File(faceResult.get("videoPath").getAsString());
        assertEquals("video_converted.mp4", video.getName());
        assertTrue(video.length() > 0);
    }

    @Test
    public void activeLivenessWaitsForClosedEyesAndASmile() throws Exception {
        FaceLivenessMatchingAuto activity = start(FaceLivenessMatchingAuto.class, new Intent()
                .putExtra("FACE_VERIFY_METHOD", "EXTRACT").putExtra("ACTIVATE_ACTIVE_LIVENESS", true));
        // Both eyes sit right of centre (columns 245–340 of a face spanning 90–390), and this
        // gives the head-turn hint.
        assertEquals("Head turned left. Look straight at the camera.", show(activity, face(245, 300, 26, 265, 60)));
        // With the eyes at 150–190 and 290–330 and the mouth at 200–280, the hint asks for a
        // straight look.
        assertEquals("Look straight at the camera", show(activity, face(150, 290, 26, 200, 80)));
        // Eyes 3 high and a mouth 150 wide make the closed-eyes-and-smile frame. Its status text
        // is not checked.
        show(activity, face(150, 290, 3, 165, 150));
        JsonObject faceResult = finishAfterRecording(activity).getAsJsonObject("faceResult");
        assertEquals("success", faceResult.get("status").getAsString());
    }

    @Test
    public void livenessMethodMergesTheFeatureVectorCheck() throws Exception {
        // LIVENESS_METHOD with the identity extras makes the screen run the feature vector check
        // and merge the result.
        FaceLivenessMatchingAuto activity = start(FaceLivenessMatchingAuto.class, new Intent()
                .putExtra("FACE_VERIFY_METHOD", AppConstants.LIVENESS_METHOD)
                .putExtra("NAME", "Ali").putExtra("IC_NUMBER", "900101-14-5678").putExtra("FV_SESSION_ID", "fv-1"));
        JsonObject faceResult = finishAfterRecording(activity).getAsJsonObject("faceResult");
        assertEquals("success", faceResult.get("status").getAsString());
        JsonObject data = faceResult.getAsJsonObject("data");
        assertTrue(data.get("livenessDetected").getAsBoolean());
        assertTrue(data.get("faceIsMatch").getAsBoolean());
        // faceIsMatch is added to data, but the featureVector itself is not exported.
        assertFalse(data.has("featureVector"));
    }

    @Test
    public void aFailedUploadFinishesWithTheError() throws Exception {
        // The session id "expired" makes StandInServer refuse the upload, and the screen still
        // finishes with RESULT_OK and the error JSON.
        SdkConfig.apiClient.setSessionId("expired");
        FaceLivenessMatchingAuto activity = start(FaceLivenessMatchingAuto.class,
                new Intent().putExtra("FACE_VERIFY_METHOD", "EXTRACT"));
        JsonObject result = finishAfterRecording(activity);
        assertEquals("error", result.get("status").getAsString());
        assertEquals("Invalid session", result.get("message").getAsString());

        // the server refuses a session without a token, and prepare hands on its error JSON
        new EkycClient().initialize(RuntimeEnvironment.getApplication(), "", "https://ekyc.example/");
        String[] error = new String[1];
        EkycClient.prepare(new EkycCallback() {
            @Override
            public void onSuccess(Object json) {
                error[0] = "opened";
            }

            @Override
            public void onError(String json) {
                error[0] = json;
            }
        });
        waitFor(() -> error[0] != null);
        JsonObject refused = JsonParser.parseString(error[0]).getAsJsonObject();
        assertEquals("error", refused.get("status").getAsString());
        assertEquals("401", refused.get("code").getAsString());
    }

    @Test
    public void anUninitialisedSdkEndsTheScreenWithItsError() {
        // With no client, the screen finishes during setup and stores the not-initialised message.
        SdkConfig.apiClient = null;
        assertTrue(start(FaceLivenessMatchingAuto.class, new Intent().putExtra("FACE_VERIFY_METHOD", "EXTRACT")).isFinishing());
        assertEquals("ObraRelApp is not initialized.", JsonParser.parseString(AppConstants.getResult()).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void theHmsTwinIsChosenWithOnlyHmsCoreAndFindsTheFace() throws Exception {
        // Installing a package named com.huawei.hwid is enough to make Ekyc start
        // FaceLivenessMatchingHMS.
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
        AppConstants.setFacePath("/data/face.jpg", "");
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, new Intent()).setup().get();
        Intent started = shadowOf(ekyc).getNextStartedActivityForResult().intent;
        assertEquals(FaceLivenessMatchingHMS.class.getName(), started.getComponent().getClassName());
        // The face path is cleared again so that the HMS screen starts from the same state setUp
        // gives.
        AppConstants.setFacePath("", "");

        FaceLivenessMatchingHMS activity = start(FaceLivenessMatchingHMS.class,
                new Intent().putExtra("FACE_VERIFY_METHOD", "EXTRACT"));
        assertEquals("Too far. Move the phone closer.", show(activity, faceAt(200, 300, 280, 380)));
        // The HMS variant gives the same hints for the same frames as FaceLivenessMatchingAuto.
        assertEquals("Hold still", show(activity, face(150, 290, 26, 200, 80)));
    }
}
