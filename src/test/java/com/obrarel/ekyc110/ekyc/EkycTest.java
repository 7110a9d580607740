/*
 * Drives the whole eKYC flow end to end under Robolectric and checks the combined JSON it leaves
 * behind. run opens a session, registers front and back ID documents with the same ID number and
 * starts Ekyc. It then plays the FaceLivenessMatching screen that Ekyc launches: a clip of the
 * requested frame count is delivered as the camera's video, and that screen's result is handed
 * back to Ekyc. The two tests differ only in clip length: 12 frames pass liveness and 3 do not.
 */
package com.obrarel.ekyc110.ekyc;

import static com.obrarel.ekyc110.Ekyc110Tests.await;
import static com.obrarel.ekyc110.Ekyc110Tests.clip;
import static com.obrarel.ekyc110.Ekyc110Tests.document;
import static com.obrarel.ekyc110.Ekyc110Tests.openSession;
import static com.obrarel.ekyc110.Ekyc110Tests.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatching;
import com.otaliastudios.cameraview.CameraViewDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import my.bririlia.signetclient.R;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class EkycTest {

    /** Runs Ekyc as RevocationActivity starts it, with a recorded clip of the given length. */
    private static Ekyc run(int frames) throws Exception {
        openSession(true);
        document("front", "900101-01-1234", 172, 108, 128);
        document("back", "900101-01-1234", 172, 108, 128);
        Intent intent = new Intent().putExtra("COUNTRY_CODE", "MYS").putExtra("ID_TYPE", "ID").putExtra("LANGUAGE_CODE", "BM")
                .putExtra("EXPORT_FACE", true);
        // setup() takes Ekyc through create, start and resume. By then it must already have asked
        // for FaceLivenessMatching, because the next lines read that request without any idling.
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(ekyc);
        // getNextStartedActivityForResult consumes the request. Its intent is kept because
        // receiveResult below pairs the answer with it.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(FaceLivenessMatching.class.getName(), started.intent.getComponent().getClassName());

        FaceLivenessMatching liveness = Robolectric.buildActivity(FaceLivenessMatching.class, started.intent).setup().get();
        // The clip goes into the liveness screen's own external files directory as video.mp4, the
        // name the success test later finds at the end of livenessResult.videoPath.
        File video = clip(new File(liveness.getExternalFilesDir(null), "video.mp4"), frames, 128);
        CameraViewDriver.videoTaken(liveness.findViewById(R.id.cameraView), video);
        // The video is handled asynchronously, so the test polls until the screen finishes instead
        // of asserting straight after videoTaken.
        await(liveness::isFinishing);
        shadow.receiveResult(started.intent, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        assertTrue(ekyc.isFinishing());
        // Ekyc finishes with RESULT_OK for both clip lengths. A failed liveness check shows only
        // in the JSON flags, never in the result code.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return ekyc;
    }

    @Test
    public void successfulFlowGivesTheCombinedResult() throws Exception {
        run(12);
        JsonObject json = result();
        assertEquals(SdkConfig.apiClient.getSessionId(), json.get("sessionId").getAsString());
        assertTrue(json.get("livenessDetected").getAsBoolean());
        assertTrue(json.get("faceIsMatch").getAsBoolean());
        assertTrue(json.get("idFrontIsValid").getAsBoolean());
        assertTrue(json.get("idBackIsValid").getAsBoolean());
        assertTrue(json.get("ekycSuccess").getAsBoolean());
        assertFalse(json.get("isPending").getAsBoolean());
        // The ID number read back is the value given to document for the front side in run.
        assertEquals("900101-01-1234", json.getAsJsonObject("idFront").getAsJsonObject("data").get("idNumber").getAsString());
        assertEquals("success", json.getAsJsonObject("idBack").get("status").getAsString());
        // With EXPORT_FACE set true in run, matchingResult.data must include faceImage.
        assertTrue(json.getAsJsonObject("matchingResult").getAsJsonObject("data").has("faceImage"));
        assertTrue(json.getAsJsonObject("livenessResult").get("videoPath").getAsString().endsWith("video.mp4"));
    }

    @Test
    public void failedLivenessIsNoSuccess() throws Exception {
        // Three frames fail liveness: ekycSuccess turns false while isPending also stays false, so
        // the run ends as a settled failure.
        run(3);
        JsonObject json = result();
        assertFalse(json.get("livenessDetected").getAsBoolean());
        assertFalse(json.get("ekycSuccess").getAsBoolean());
        assertFalse(json.get("isPending").getAsBoolean());
    }
}
