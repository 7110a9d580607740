/*
 * Robolectric tests for the FaceVerify activity. It checks the NAME, IC_NUMBER and FV_SESSION_ID
 * extras in that order and finishes with a message for the first one that fails. If all pass, it
 * starts FaceLivenessMatchingAuto with those extras and AppConstants.LIVENESS_METHOD. When that
 * screen returns, FaceVerify merges the result JSON stored in AppConstants and exports it back
 * there. setUp resets the static client and encryption state, and each test's assertions read the
 * shared AppConstants result.
 */
package com.obrarel.e_verification_sdk.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingAuto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import api.ApiClient;
import core.AppConstants;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {

    @Before
    public void setUp() {
        SdkConfig.apiClient = new ApiClient("token", "https://ekyc.example/");
        SdkConfig.apiClient.setSessionId("s-1");
        // Null keys keep the export plain, so the tests can read its fields directly.
        AppConstants.setEncryption(null, null, null, null, null);
    }

    private static FaceVerify start(String name, String ic, String session) {
        // The three identity extras are added only when a name is given, so start(null, null,
        // null) sends none of them.
        Intent intent = new Intent().putExtra("FACE_VERIFY_METHOD", AppConstants.LIVENESS_METHOD);
        if (name != null) {
            intent.putExtra("NAME", name).putExtra("IC_NUMBER", ic).putExtra("FV_SESSION_ID", session);
        }
        return Robolectric.buildActivity(FaceVerify.class, intent).setup().get();
    }

    private static String message() {
        return JsonParser.parseString(AppConstants.getResult()).getAsJsonObject().get("message").getAsString();
    }

    @Test
    public void badRequestsFinishWithTheirMessage() {
        // Each later case fills the earlier fields validly, which shows the checks run as name,
        // then IC, then session id.
        FaceVerify activity = start(null, null, null);
        assertTrue(activity.isFinishing());
        assertEquals("Name is empty", message());
        start("Ali", "", "fv-1");
        assertEquals("IC Number is empty", message());
        // These cases show that 11 digits, or a letter in place of a digit, are rejected.
        // "900101-14-5678" passes the IC check and fails only on the empty session id.
        start("Ali", "90010114567", "fv-1");
        assertEquals("Invalid IC number format", message());
        start("Ali", "900101-14-567a", "fv-1");
        assertEquals("Invalid IC number format", message());
        start("Ali", "900101-14-5678", "");
        assertEquals("Face verify session ID is empty", message());
    }

    @Test
    public void aGoodRequestRunsTheLivenessMethodAndExportsTheMergedResult() {
        // Twelve digits without dashes are also accepted. The IC is passed on to the liveness
        // screen unchanged.
        FaceVerify activity = start("Ali", "900101145678", "fv-1");
        assertFalse(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FaceLivenessMatchingAuto.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.LIVENESS_METHOD, started.getStringExtra("FACE_VERIFY_METHOD"));
        assertEquals("900101145678", started.getStringExtra("IC_NUMBER"));
        assertEquals("fv-1", started.getStringExtra("FV_SESSION_ID"));

        // With faceIsMatch false, the export has ekycSuccess false and no isPending key at all,
        // unlike Ekyc's export. sessionId comes from faceResult ("fv-1").
        AppConstants.setResultJson("{\"faceResult\":{\"status\":\"success\",\"sessionId\":\"fv-1\",\"data\":"
                + "{\"livenessDetected\":true,\"faceIsMatch\":false,\"score\":50.0,\"ekycAcceptanceStatus\":2}}}");
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        JsonObject exported = JsonParser.parseString(AppConstants.getResult()).getAsJsonObject();
        assertEquals("fv-1", exported.get("sessionId").getAsString());
        assertTrue(exported.get("livenessDetected").getAsBoolean());
        assertFalse(exported.get("ekycSuccess").getAsBoolean());
        assertFalse(exported.has("isPending"));
        assertFalse(exported.getAsJsonObject("faceResult").getAsJsonObject("data").has("ekycAcceptanceStatus"));

        // an error from the liveness screen, with or without faceResult
        activity = start("Ali", "900101-14-5678", "fv-1");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This error sits at the top level with no faceResult object, and its message is still
        // exported.
        AppConstants.setResultJson("{\"status\":\"error\",\"message\":\"Invalid session\"}");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals("Invalid session", message());
    }
}
