/*
 * Exercises the recording screen that feeds both face matching and liveness. The tests push camera
 * events by hand, a recording start and a finished video, and advance the main looper to step
 * through the countdowns. One test follows a good session to a RESULT_OK result holding separate
 * matchingResult and livenessResult objects. The other walks the ways the screen ends early, each
 * of which leaves its reason in the message field of result().
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.Ekyc110Tests.await;
import static com.obrarel.ekyc110.Ekyc110Tests.clip;
import static com.obrarel.ekyc110.Ekyc110Tests.openSession;
import static com.obrarel.ekyc110.Ekyc110Tests.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.CameraViewDriver;
import com.otaliastudios.cameraview.Ekyc110Camera;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import my.bririlia.signetclient.R;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessMatchingTest {

    /**
     * Reads a TextView's current text by ID, for checking the status, hint and countdown labels.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Start, the countdown before and during recording, the clip sent, the combined result. */
    @Test
    public void recordsAClipAndReportsMatchingAndLiveness() throws Exception {
        openSession(true);
        FaceLivenessMatching activity = Robolectric.buildActivity(FaceLivenessMatching.class, new Intent()).setup().get();
        assertEquals("Keep your face in the frame and press Start", text(activity, R.id.statusText));

        activity.findViewById(R.id.captureButton).performClick();
        // The click only schedules the countdown. Idling the main looper runs it up to its first
        // tick, which shows 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recording starts in 3", text(activity, R.id.statusText));
        // Three seconds of looper time run the pre-recording count out, after which the recording
        // hint must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.findViewById(R.id.recordingHint).isShown());
        assertEquals("Keep your face in the frame", text(activity, R.id.recordingHint));

        CameraView camera = activity.findViewById(R.id.cameraView);
        // Signals that the camera has begun recording. Once the looper has run, the screen shows a
        // second countdown in countdownText that starts at 4.
        Ekyc110Camera.recordingStarted(camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recording… 4", text(activity, R.id.countdownText));

        // Twelve frames give a clip that passes liveness, as the livenessDetected assertion below
        // requires.
        File video = clip(new File(activity.getExternalFilesDir(null), "video.mp4"), 12, 128);
        CameraViewDriver.videoTaken(camera, video);
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject matching = result().getAsJsonObject("matchingResult");
        JsonObject liveness = result().getAsJsonObject("livenessResult");
        assertEquals("success", matching.get("status").getAsString());
        assertTrue(liveness.getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        // Only livenessResult carries videoPath, and it holds the absolute path of the clip
        // written above.
        assertEquals(video.getAbsolutePath(), liveness.get("videoPath").getAsString());
        assertFalse(matching.has("videoPath"));
    }

    /**
     * A lapsed session ends the screen at once, sending nothing; a server error ends it with the
     * server's message; so do refusing the camera and an uninitialised SDK.
     */
    @Test
    public void endsWithTheServerErrorOrTheRefusedPermission() throws Exception {
        openSession(true);
        FaceLivenessMatching activity = Robolectric.buildActivity(FaceLivenessMatching.class, new Intent()).setup().get();
        File video = clip(new File(activity.getExternalFilesDir(null), "video.mp4"), 12, 128);
        // With an empty session ID the video is refused at once: the screen finishes synchronously
        // and no dialog of any kind is shown.
        SdkConfig.apiClient.setSessionId("");
        CameraViewDriver.videoTaken(activity.findViewById(R.id.cameraView), video);
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // A non-empty but expired session reaches the server, which answers Invalid session. That
        // reply arrives asynchronously, hence the await.
        SdkConfig.apiClient.setSessionId("expired");
        activity = Robolectric.buildActivity(FaceLivenessMatching.class, new Intent()).setup().get();
        CameraViewDriver.videoTaken(activity.findViewById(R.id.cameraView), video);
        await(activity::isFinishing);
        assertEquals("Invalid session", result().get("message").getAsString());

        // After openSession(false) and a denied CAMERA permission, the screen requests permission
        // with code 10 and stays open until the answer arrives.
        openSession(false);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(FaceLivenessMatching.class, new Intent()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertFalse(activity.isFinishing());
        // Delivering a denial for request 10 ends the screen with the permissions message.
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("Missing Camera & Record Audio Permissions", result().get("message").getAsString());

        // With no API client the screen finishes during setup and reports the SDK as
        // uninitialised.
        SdkConfig.apiClient = null;
        assertTrue(Robolectric.buildActivity(FaceLivenessMatching.class, new Intent()).setup().get().isFinishing());
        assertEquals("ObraRelApp is not initialized.", result().get("message").getAsString());
    }
}
