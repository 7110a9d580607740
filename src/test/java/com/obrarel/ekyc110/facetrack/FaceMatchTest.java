/*
 * Tests the two-step face photo flow. FaceMatch takes the picture and starts FaceMatchDisplay for
 * result, and the display screen shows the photo and either submits or discards it. Its answer is
 * then fed back to FaceMatch by hand with receiveResult. The second test puts a bitmap straight
 * into SdkConfig.capturedFace and calls openDisplayActivity, which skips the camera.
 */
package com.obrarel.ekyc110.facetrack;

import static com.obrarel.ekyc110.Ekyc110Tests.await;
import static com.obrarel.ekyc110.Ekyc110Tests.document;
import static com.obrarel.ekyc110.Ekyc110Tests.jpeg;
import static com.obrarel.ekyc110.Ekyc110Tests.openSession;
import static com.obrarel.ekyc110.Ekyc110Tests.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import com.otaliastudios.cameraview.Ekyc110Camera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import my.bririlia.signetclient.R;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchTest {

    /** The photo taken is shown, submitted for matching, and the answer passes back through FaceMatch. */
    @Test
    public void photoIsShownSubmittedAndPassedBack() throws Exception {
        openSession(true);
        document("front", "900101-01-1234", 172, 108, 128);
        FaceMatch match = Robolectric.buildActivity(FaceMatch.class, new Intent()).setup().get();
        match.findViewById(R.id.captureButton).performClick();
        // Delivers a JPEG as the camera's picture. Saving it and starting the display screen
        // happen asynchronously, so the test waits for the start request.
        Ekyc110Camera.pictureTaken(match.findViewById(R.id.cameraView), jpeg(40, 30, 128));
        ShadowActivity shadow = shadowOf(match);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FaceMatchDisplay.class.getName(), started.getComponent().getClassName());
        // The picture is also written as face.jpg in the external pictures directory, and the file
        // must not be empty.
        assertTrue(new File(match.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "face.jpg").length() > 0);

        FaceMatchDisplay display = Robolectric.buildActivity(FaceMatchDisplay.class, started).setup().get();
        // The display screen has already loaded the photo into pictureView during setup.
        assertNotNull(((ImageView) display.findViewById(R.id.pictureView)).getDrawable());
        display.findViewById(R.id.submitButton).performClick();
        await(display::isFinishing);
        assertTrue(result().getAsJsonObject("data").get("faceIsMatch").getAsBoolean());

        // FaceMatch finishes with RESULT_OK once the display screen's successful answer is passed
        // back.
        shadow.receiveResult(started, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        assertTrue(match.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    /** Discard clears the photo and keeps FaceMatch open; an ERROR result ends it with its message, as does an uninitialised SDK. */
    @Test
    public void discardKeepsFaceMatchOpenAndAnErrorEndsIt() throws Exception {
        openSession(true);
        FaceMatch match = Robolectric.buildActivity(FaceMatch.class, new Intent()).setup().get();
        ShadowActivity shadow = shadowOf(match);
        SdkConfig.capturedFace = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // openDisplayActivity starts the display screen from the bitmap set above, with no camera
        // shot.
        match.openDisplayActivity();
        Intent started = shadow.getNextStartedActivityForResult().intent;
        FaceMatchDisplay display = Robolectric.buildActivity(FaceMatchDisplay.class, started).setup().get();
        display.findViewById(R.id.cancelButton).performClick();
        // Cancel discards the photo by clearing the shared capturedFace.
        assertNull(SdkConfig.capturedFace);
        shadow.receiveResult(started, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        // A discarded photo does not end FaceMatch: it stays open, and the test opens the display
        // screen again below.
        assertFalse(match.isFinishing());

        match.openDisplayActivity();
        started = shadow.getNextStartedActivityForResult().intent;
        // A cancelled answer whose STATUS extra is ERROR ends FaceMatch, which reports the MESSAGE
        // extra as its result message.
        shadow.receiveResult(started, Activity.RESULT_CANCELED,
                new Intent().putExtra("STATUS", "ERROR").putExtra("MESSAGE", "Camera failed"));
        assertTrue(match.isFinishing());
        assertEquals("Camera failed", result().get("message").getAsString());

        // With no API client, FaceMatch finishes during setup with the uninitialised message.
        SdkConfig.apiClient = null;
        assertTrue(Robolectric.buildActivity(FaceMatch.class, new Intent()).setup().get().isFinishing());
        assertEquals("ObraRelApp is not initialized.", result().get("message").getAsString());
    }
}
