/*
 * Robolectric tests that drive the Ekyc activity through its paths. With no stored face image it
 * finishes at once with an error result. With an image it asks for the camera and then starts
 * FaceLivenessMatchingAuto, passing FACE_VERIFY_METHOD on. After that screen returns, the test
 * checks the JSON that Ekyc writes back through AppConstants, either plain or encrypted. All state
 * is static (SdkConfig.apiClient and the AppConstants fields) and is shared between activities and
 * tests. setUp resets it, and afterLiveness must store the liveness JSON before it delivers the
 * activity result.
 */
package com.obrarel.e_verification_sdk.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingAuto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import api.ApiClient;
import core.AppConstants;
import util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class EkycTest {

    @Before
    public void setUp() {
        // The client's session id "s-1" is what the no-face test expects to see echoed as
        // sessionId in the exported result.
        SdkConfig.apiClient = new ApiClient("token", "https://ekyc.example/");
        SdkConfig.apiClient.setSessionId("s-1");
        // All five encryption values are cleared, so every test exports plain JSON unless it sets
        // keys itself, as the encrypted case does further down.
        AppConstants.setEncryption(null, null, null, null, null);
        // The result string is static and survives between tests, so it is emptied before each
        // one.
        AppConstants.setResultJson("");
    }

    private static JsonObject result() {
        // Reads whatever the last activity stored. Each later activity overwrites it, so an
        // assertion always sees the most recent export.
        return JsonParser.parseString(AppConstants.getResult()).getAsJsonObject();
    }

    private static Ekyc start(Intent intent) {
        // setup() runs create, start and resume, so onCreate's choice (finish, or ask for a
        // permission) has already been made when the activity is returned.
        return Robolectric.buildActivity(Ekyc.class, intent).setup().get();
    }

    @Test
    public void withoutFaceImageEndsWithTheStoredErrorOrTheDefault() {
        // With an empty face path and an empty second argument, the export carries the default
        // message "No face image file found".
        AppConstants.setFacePath("", "");
        Ekyc activity = start(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("No face image file found", result().get("message").getAsString());
        assertEquals("s-1", result().get("sessionId").getAsString());

        // A non-empty second argument replaces the default message, which shows it is the stored
        // error text.
        AppConstants.setFacePath("", "Face image too dark");
        start(new Intent());
        assertEquals("Face image too dark", result().get("message").getAsString());
    }

    @Test
    public void asksForTheCameraThenStartsTheLivenessScreen() {
        AppConstants.setFacePath("/data/face.jpg", "");
        Ekyc activity = start(new Intent().putExtra("FACE_VERIFY_METHOD", "EXTRACT"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Request code 10 must match the code the test passes back in onRequestPermissionsResult
        // below.
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // The grant is set in the shadow package manager, and the callback is also handed
        // PERMISSION_GRANTED, so both routes report the camera as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FaceLivenessMatchingAuto.class.getName(), started.getComponent().getClassName());
        assertEquals("EXTRACT", started.getStringExtra("FACE_VERIFY_METHOD"));
    }

    /**
     * Because the camera is granted before start, no permission request happens and the liveness
     * screen is started during setup. The reply Intent is empty, so the liveness outcome reaches
     * Ekyc only through AppConstants.setResultJson.
     */
    private Ekyc afterLiveness(Intent intent, String faceResult) {
        AppConstants.setFacePath("/data/face.jpg", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ekyc activity = start(intent);
        ShadowActivity shadow = shadowOf(activity);
        // Taking the started Intent here also lets receiveResult match it to the pending request.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        AppConstants.setResultJson(faceResult);
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent());
        return activity;
    }

    @Test
    public void exportsTheLivenessResultPlainOrEncrypted() throws Exception {
        // The test expects this input to be flattened to top-level livenessDetected, faceIsMatch,
        // ekycSuccess and isPending, all true. sessionId comes from faceResult ("s-9"), not from
        // the client ("s-1"), and ekycAcceptanceStatus is removed from data.
        String faceResult = "{\"faceResult\":{\"status\":\"success\",\"sessionId\":\"s-9\",\"data\":"
                + "{\"livenessDetected\":true,\"faceIsMatch\":true,\"score\":85.0,\"ekycAcceptanceStatus\":2}}}";
        Ekyc activity = afterLiveness(new Intent(), faceResult);
        assertTrue(activity.isFinishing());
        JsonObject exported = result();
        assertTrue(exported.get("livenessDetected").getAsBoolean());
        assertTrue(exported.get("faceIsMatch").getAsBoolean());
        assertTrue(exported.get("ekycSuccess").getAsBoolean());
        assertTrue(exported.get("isPending").getAsBoolean());
        assertEquals("s-9", exported.get("sessionId").getAsString());
        assertFalse(exported.getAsJsonObject("faceResult").getAsJsonObject("data").has("ekycAcceptanceStatus"));

        // no match: not successful, so never pending
        afterLiveness(new Intent(), faceResult.replace("\"faceIsMatch\":true", "\"faceIsMatch\":false"));
        // Flipping only faceIsMatch to false turns both ekycSuccess and isPending false.
        assertFalse(result().get("ekycSuccess").getAsBoolean());
        assertFalse(result().get("isPending").getAsBoolean());

        // asked but keys not set: plain
        afterLiveness(new Intent().putExtra("IF_ENCRYPTION", true), faceResult);
        // IF_ENCRYPTION is true, but the keys are all null from setUp, so the fields still appear
        // in clear.
        assertTrue(result().has("livenessDetected"));

        // The 16-character IV string gives the 16 bytes that AES-CBC needs.
        AppConstants.setEncryption("pub", "priv", "0123456789abcdef", "salt", "AES/CBC/PKCS5Padding");
        afterLiveness(new Intent().putExtra("IF_ENCRYPTION", true), faceResult);
        JsonObject encrypted = result();
        // sessionId stays readable beside encryptedResult, while the other fields are left out of
        // the outer object.
        assertEquals("s-9", encrypted.get("sessionId").getAsString());
        assertFalse(encrypted.has("livenessDetected"));
        // The password is the public string followed by the private one ("pubpriv"), run through
        // PBKDF2-HMAC-SHA256 with the salt, 65536 iterations and a 256-bit key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pubpriv".toCharArray(), "salt".getBytes(StandardCharsets.UTF_8), 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
        // encryptedResult is Base64 text that is first decoded, then decrypted, and read as UTF-8.
        String plain = new String(cipher.doFinal(Base64.decode(encrypted.get("encryptedResult").getAsString(), Base64.DEFAULT)), StandardCharsets.UTF_8);
        JsonObject decrypted = JsonParser.parseString(plain).getAsJsonObject();
        // The decrypted text holds the same fields that the plain export would have.
        assertTrue(decrypted.get("isPending").getAsBoolean());
        assertEquals("s-9", decrypted.get("sessionId").getAsString());
    }

    @Test
    public void anErrorResultFinishesWithItsMessage() {
        // A faceResult with status "error" finishes with its status and message copied to the top
        // level.
        afterLiveness(new Intent(), "{\"faceResult\":{\"status\":\"error\",\"code\":\"E1\",\"message\":\"Liveness detection failed\"}}");
        assertEquals("error", result().get("status").getAsString());
        assertEquals("Liveness detection failed", result().get("message").getAsString());

        // A result that is not JSON gives a fixed parse-failure message instead of throwing.
        afterLiveness(new Intent(), "not json");
        assertEquals("Failed parsing result, please try again", result().get("message").getAsString());
    }
}
