/*
 * Runs a face-verify step for one person: onCreate reads options plus NAME, IC_NUMBER and
 * FV_SESSION_ID from the intent, validates them, initialises security and starts a liveness screen
 * under request code 1 with those values attached. onActivityResult turns the result JSON kept in
 * AppConstants into either a success payload with livenessDetected, faceIsMatch and ekycSuccess,
 * optionally encrypted, or an error message. That message comes from a nested faceResult, from a
 * top-level status, or from a default. onRequestPermissionsResult starts liveness again when an
 * answer for request code 10 arrives.
 */
package com.obrarel.e_verification_sdk.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingHMS;

import app.base.BaseLocationActivity;
import util.EncryptionHelper;
import util.SdkConfig;
import util.SecurityInitializer;
import core.AppConstants;
import core.ResLayout;

import java.util.regex.Pattern;

public class FaceVerify extends BaseLocationActivity {

    private boolean exportFace;
    private boolean faceAuto;
    /**
     * Starts empty, so a single result is parsed on its own.
     */
    private String resultBuffer = "";
    private String cameraFacing = "FRONT";
    private boolean activateActiveLiveness = false;

    private final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    private boolean ifEncryption = false;
    private String languageCode = "en";
    String faceVerifyMethod;
    String name;
    String icNumber;
    private String sessionId;

    /**
     * on create state
     *
     * @param savedInstanceState bundle data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResLayout.main);

        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        faceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        // Keeps "FRONT" when the CAMERA_FACING extra is absent.
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING") == null ? cameraFacing : getIntent().getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        languageCode = getIntent().getStringExtra("LANGUAGE_CODE") == null ? languageCode : getIntent().getStringExtra("LANGUAGE_CODE");

        // Missing extras become "", so validateInputs can compare with equals without null checks.
        name = getIntent().getStringExtra("NAME") == null ? "" : getIntent().getStringExtra("NAME");
        icNumber = getIntent().getStringExtra("IC_NUMBER") == null ? "" : getIntent().getStringExtra("IC_NUMBER");
        sessionId = getIntent().getStringExtra("FV_SESSION_ID") == null ? "" : getIntent().getStringExtra("FV_SESSION_ID");

        // On failure validateInputs has already called finishWithError, so language, security and
        // liveness are not started.
        if (validateInputs(name, icNumber, sessionId)) {

            faceVerifyMethod = getIntent().getStringExtra("FACE_VERIFY_METHOD");

            AppConstants.setLanguage(languageCode);

            // Runs only after the inputs pass, and before the liveness screen starts.
            SecurityInitializer.init(this);

            launchLiveness();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is re-read through SdkConfig.hasPermissions instead of from grantResults.
        if (requestCode == 10) {
            try {
                if (SdkConfig.hasPermissions(context, cameraPermissions)) {
                    launchLiveness();
                } else {
                    finishWithError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithError("Failed getting permissions, please try again");
            }
        }
    }

    private void launchLiveness() {
        Intent intent;

        // choose the liveness screen by which mobile services are available
        if (services.ServiceChecker.getInstance().isGoogleServicesAvailable(this) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            intent = new Intent(this, FaceLivenessMatchingAuto.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(this, FaceLivenessMatchingHMS.class);
        } else {
            intent = new Intent(this, FaceLivenessMatchingAuto.class);
        }

        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activateActiveLiveness);
        intent.putExtra("FACE_VERIFY_METHOD", faceVerifyMethod);
        // The validated identity and session values go along so the liveness screen can verify
        // against them.
        intent.putExtra("NAME", name);
        intent.putExtra("IC_NUMBER", icNumber);
        intent.putExtra("FV_SESSION_ID", sessionId);

        startActivityForResult(intent, 1);
    }

    /**
     * Checks run in order name, IC presence, IC format, then session ID; only the first failure's
     * message is reported, and a failure finishes the activity and returns false.
     */
    private boolean validateInputs(String name, String icNumber, String sessionId) {
        String msg = "";
        if (name.equals("")) {
            msg = "Name is empty";
        } else if (icNumber.equals("")) {
            msg = "IC Number is empty";
        } else {

            boolean isPlainIC = false;
            boolean isDashedIC = false;

            // Plain form is exactly 12 digits, e.g. "900101145678"; 11 digits or any letter fails.
            if (icNumber.length() == 12 && icNumber.matches("\\d+")) {
                isPlainIC = true;
            }

            // Dashed form is 6-2-4 digits, e.g. "900101-14-5678"; either form is enough.
            isDashedIC = Pattern.matches("\\d{6}-\\d{2}-\\d{4}", icNumber);

            if (isPlainIC || isDashedIC) {
                // The session ID is only checked once the IC format passes, so a bad IC plus an
                // empty session reports the IC error.
                if (sessionId.equals("")) {
                    msg = "Face verify session ID is empty";
                } else {
                    return true;

                }
            } else {
                msg = "Invalid IC number format";
            }
        }

        finishWithError(msg);
        return false;
    }

    private JsonObject getJsonObject(JsonObject jsonObject, String path) {

        if (jsonObject == null) {
            return null;
        }

        if (!jsonObject.has(path)) {
            return null;
        }


        JsonObject value = null;

        try {
            value = jsonObject.get(path).getAsJsonObject();
        } catch (Exception ignored) {
        }

        return value;
    }

    private String getJsonString(JsonObject jsonObject, String path) {

        if (jsonObject == null) {
            return null;
        }

        if (!jsonObject.has(path)) {
            return null;
        }


        String value = null;

        try {
            value = jsonObject.get(path).getAsString();
        } catch (Exception ignored) {
        }

        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // Default message used when the result reports no error text of its own.
                String msg = "Internal Server Error";
                String res = AppConstants.getResult();

                JsonObject jsonFaceVerifyResult = JsonParser.parseString(res).getAsJsonObject();

                // The result comes in two shapes: one with a nested faceResult, or a flat object
                // with status and message at the top level.
                if (jsonFaceVerifyResult.has("faceResult")) {
                    JsonObject faceResult = getJsonObject(jsonFaceVerifyResult, "faceResult");
                    // A missing status yields null, so equals throws and the catch reports a parse
                    // failure.
                    if (getJsonString(faceResult, "status").equals("error")) {
                        String errorCode = getJsonString(faceResult, "code");
                        // The message is kept and reported by the shared finishWithError call
                        // below.
                        msg = getJsonString(faceResult, "message");

                    } else {
                        // Turns back-to-back objects into one by replacing the boundary with a
                        // comma, e.g. {"a":1}{"b":2} becomes {"a":1,"b":2}.
                        resultBuffer = resultBuffer + res.trim();
                        resultBuffer = resultBuffer.replace("}{", ",");
                        resultBuffer = resultBuffer.replace("} {", ",");
                        JsonObject jsonExportResult = JsonParser.parseString(resultBuffer).getAsJsonObject();
                        // Reads sessionId directly, so a missing key throws here and ends in the
                        // catch.
                        jsonExportResult.addProperty("sessionId", faceResult.get("sessionId").getAsString());
                        JsonObject data_ = getJsonObject(faceResult, "data");
                        Boolean livenessDetected = data_.get("livenessDetected").getAsBoolean();
                        Boolean faceMatched = data_.get("faceIsMatch").getAsBoolean();
                        jsonExportResult.addProperty("livenessDetected", livenessDetected);
                        jsonExportResult.addProperty("faceIsMatch", faceMatched);
                        // No isPending flag is produced on this path; ekycAcceptanceStatus is only
                        // stripped from the exported copy.
                        jsonExportResult.addProperty("ekycSuccess", livenessDetected && faceMatched);

                        if (getJsonObject(getJsonObject(jsonExportResult, "faceResult"), "data").has("ekycAcceptanceStatus")) {
                            getJsonObject(getJsonObject(jsonExportResult, "faceResult"), "data").remove("ekycAcceptanceStatus");
                        }

                        // With encryption on and keys ready, only sessionId and the encrypted text
                        // are returned.
                        if (ifEncryption && AppConstants.isEncryptionReady()) {
                            String encryptedData = EncryptionHelper.encrypt(
                                    jsonExportResult.toString(),
                                    AppConstants.getPublicKey(),
                                    AppConstants.getPrivateKey(),
                                    AppConstants.getIv(),
                                    AppConstants.getSalt(),
                                    AppConstants.getAlgorithm()
                            );
                            jsonExportResult = new JsonObject();
                            jsonExportResult.addProperty("sessionId", getJsonString(faceResult, "sessionId"));
                            jsonExportResult.addProperty("encryptedResult", encryptedData);
                        } else {
                            jsonExportResult.addProperty("sessionId", faceResult.get("sessionId").getAsString());
                        }

                        finishWithSuccess(jsonExportResult.toString());
                        // Returns early so the shared finishWithError below is not reached after a
                        // success.
                        return;
                    }
                } else {
                    // A flat result whose status is not "error" leaves msg at "Internal Server
                    // Error", which is then reported.
                    if (jsonFaceVerifyResult.get("status").getAsString().equals("error")) {
                        msg = jsonFaceVerifyResult.get("message").getAsString();
                    }
                }

                finishWithError(msg);

            } catch (Exception e) {
                // Any exception above, including a missing key or non-object JSON, ends with a
                // generic parse-failure message.
                e.printStackTrace();
                finishWithError("Failed parsing result, please try again");
            }
        }
    }
}
