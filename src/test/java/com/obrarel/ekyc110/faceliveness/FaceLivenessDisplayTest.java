/*
 * Checks the screen shown after recording. The clip is handed in through the static
 * FaceLivenessDisplay.setRecordedResult before the activity is built, and the buttons decide the
 * outcome. Submit sends the clip and finishes with the server's answer, while cancel or a missing
 * clip ends the screen at once. Back shows a single dialog, and a lapsed session makes submit end
 * the screen without sending.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.Ekyc110Tests.await;
import static com.obrarel.ekyc110.Ekyc110Tests.clip;
import static com.obrarel.ekyc110.Ekyc110Tests.openSession;
import static com.obrarel.ekyc110.Ekyc110Tests.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.otaliastudios.cameraview.Ekyc110Camera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import my.bririlia.signetclient.R;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessDisplayTest {

    /**
     * Writes a clip of the given frame count into the cache directory and sets it as a snapshot
     * video result before setup. The activity reads it while being created, as the null case in
     * the next test shows.
     */
    private static FaceLivenessDisplay withClip(int frames) throws Exception {
        File video = clip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"), frames, 128);
        FaceLivenessDisplay.setRecordedResult(Ekyc110Camera.video(video));
        return Robolectric.buildActivity(FaceLivenessDisplay.class, new Intent()).setup().get();
    }

    @Test
    public void submitSendsTheClipAndFinishesWithTheAnswerAndItsPath() throws Exception {
        openSession(true);
        FaceLivenessDisplay activity = withClip(3);
        activity.findViewById(R.id.submitButton).performClick();
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("success", result().get("status").getAsString());
        // data.frames comes back as 3, the frame count withClip wrote.
        assertEquals(3, result().getAsJsonObject("data").get("frames").getAsInt());
        assertTrue(result().get("videoPath").getAsString().endsWith("clip.mp4"));
    }

    @Test
    public void closesWithoutAClipAndCancelGivesCanceled() throws Exception {
        openSession(true);
        FaceLivenessDisplay.setRecordedResult(null);
        // With no recorded result the screen finishes during setup, before any button can be
        // pressed.
        assertTrue(Robolectric.buildActivity(FaceLivenessDisplay.class, new Intent()).setup().get().isFinishing());

        FaceLivenessDisplay activity = withClip(3);
        activity.findViewById(R.id.cancelButton).performClick();
        // Cancel finishes synchronously, so no await is needed before reading RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Back asks once; submit after the session has lapsed ends the screen and sends nothing. */
    @Test
    public void backAsksOnceAndALapsedSessionSendsNothing() throws Exception {
        openSession(true);
        withClip(3).onBackPressed();
        // Exactly one dialog has been shown: the back press asks first instead of leaving the
        // screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // An empty session ID counts as lapsed. Submit on the next screen then finishes straight
        // away with the message Invalid session.
        SdkConfig.apiClient.setSessionId("");
        FaceLivenessDisplay activity = withClip(3);
        activity.findViewById(R.id.submitButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Invalid session", result().get("message").getAsString());
        // The latest dialog is not a ProgressDialog, so no send was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
