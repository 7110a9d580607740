/*
 * Runs EverificationActivity with a name and IC number and follows the FaceVerify screen it
 * starts, passing each screen's result back to its caller by hand. StandInServer runs for the
 * whole class so the eKYC session can be obtained. A well-formed IC leads through a liveness step
 * to RESULT_OK with ekycSuccess in the data JSON. A malformed IC comes back as RESULT_CANCELED
 * with an error text.
 */
package my.bririlia.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obrarel.e_verification_sdk.ekyc.FaceVerify;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.AppConstants;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EverificationActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stop() {
        StandInServer.stop();
    }

    /** Starts EverificationActivity, waits for the eKYC session, runs the FaceVerify it starts. */
    static Activity[] verify(String ic) throws Exception {
        Activity a = Robolectric.buildActivity(EverificationActivity.class, new Intent().putExtra("name", "ALI BIN ABU").putExtra("ic", ic)).setup().get();
        Intent started = null;
        // Polls up to 100 times, 50 ms apart, idling the main looper until the session has arrived
        // and FaceVerify has been started. peek leaves that start queued so pass can consume it
        // later.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(a).peekNextStartedActivity();
        }
        assertEquals(FaceVerify.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.LIVENESS_METHOD, started.getStringExtra("FACE_VERIFY_METHOD"));
        // The session ID handed to FaceVerify must not be empty.
        assertFalse(started.getStringExtra("FV_SESSION_ID").isEmpty());
        return new Activity[] {a, Robolectric.buildActivity(FaceVerify.class, started).setup().get()};
    }

    static void pass(Activity from, Activity to) {
        // Answers the next activity that to started, using from's result code and intent, as the
        // platform does when from finishes.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void returnsTheLivenessResultOrTheErrorCode() throws Exception {
        Activity[] run = verify("900101015555");
        Intent liveness = shadowOf(run[1]).getNextStartedActivity();
        assertEquals("ALI BIN ABU", liveness.getStringExtra("NAME"));
        // The result JSON, carrying the session ID that FaceVerify passed on, is stored in
        // AppConstants before the liveness screen's RESULT_OK is delivered. FaceVerify then reads
        // a successful, matching result.
        AppConstants.setResultJson("{\"faceResult\":{\"status\":\"success\",\"sessionId\":\"" + liveness.getStringExtra("FV_SESSION_ID")
                + "\",\"data\":{\"livenessDetected\":true,\"faceIsMatch\":true}}}");
        shadowOf(run[1]).receiveResult(liveness, Activity.RESULT_OK, new Intent());
        pass(run[1], run[0]);
        assertEquals(Activity.RESULT_OK, shadowOf(run[0]).getResultCode());
        assertTrue(new JSONObject(shadowOf(run[0]).getResultIntent().getStringExtra("data")).getBoolean("ekycSuccess"));

        // With a letter in the IC, FaceVerify's result is passed straight back with no liveness
        // step. It must arrive as RESULT_CANCELED carrying the format error.
        run = verify("90010101555X");
        pass(run[1], run[0]);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run[0]).getResultCode());
        assertEquals("Invalid IC number format", shadowOf(run[0]).getResultIntent().getStringExtra("data"));
    }
}
