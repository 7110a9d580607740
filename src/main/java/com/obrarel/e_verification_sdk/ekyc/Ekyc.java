/*
 * Runs the eKYC face step by reading options from the launching intent, requiring a stored face
 * image path from AppConstants, securing the camera permission and starting a liveness screen
 * under request code 1. When that screen returns RESULT_OK, the result JSON held in AppConstants
 * is merged into one object with the derived flags livenessDetected, faceIsMatch, ekycSuccess and
 * isPending, optionally encrypted, and passed to finishWithSuccess. An "error" status or any
 * exception while reading the result ends through finishWithError instead. Fields filled in
 * onCreate are the state that launchLiveness and onActivityResult read later.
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
import core.AppConstants;
import core.ResLayout;

public class Ekyc extends BaseLocationActivity {

    /**
     * Forwarded unchanged to the liveness screen in launchLiveness.
     */
    private boolean exportFace;
    private boolean faceAuto;
    /**
     * Starts empty, so the first successful result is parsed on its own; later results would be
     * appended to it.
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
        // Keeps the "FRONT" default when the CAMERA_FACING extra is absent.
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING") == null ? cameraFacing : getIntent().getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        languageCode = getIntent().getStringExtra("LANGUAGE_CODE") == null ? languageCode : getIntent().getStringExtra("LANGUAGE_CODE");
        // May be null when the extra is missing; it is forwarded as is.
        faceVerifyMethod = getIntent().getStringExtra("FACE_VERIFY_METHOD");

        AppConstants.setLanguage(languageCode);

        String facePath = AppConstants.getFacePath();
        String faceError = AppConstants.getFaceError();

        // An empty path means there is no reference face image, so the activity finishes with
        // AppConstants' face error, or a fixed fallback text when that error is empty too.
        if (!facePath.equals("")) {
            if (SdkConfig.hasPermissions(context, cameraPermissions)) {
                launchLiveness();
            } else {
                // Request code 10 is matched in onRequestPermissionsResult, which starts liveness
                // once the grant is in place.
                androidx.core.app.ActivityCompat.requestPermissions(this, cameraPermissions, 10);
            }
        } else {
            finishWithError(faceError.equals("") ? "No face image file found" : AppConstants.getFaceError());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is re-read through SdkConfig.hasPermissions rather than taken from
        // grantResults.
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

        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Returns the child object under path, or null when the parent is null, the key is missing, or
     * the value is not an object, because the exception from getAsJsonObject is swallowed.
     */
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

    /**
     * Returns null for a null parent, a missing key or a value that cannot be read as a string; a
     * number such as 2 comes back as "2".
     */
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

        // Results for other request codes or non-OK result codes are not handled here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The result is read from AppConstants, not from the returned intent.
                String result = AppConstants.getResult();
                JsonObject jsonFaceResult = JsonParser.parseString(result).getAsJsonObject();
                JsonObject faceResult = getJsonObject(jsonFaceResult, "faceResult");

                // A missing status gives null, so equals throws and the catch reports a parse
                // failure.
                if (getJsonString(faceResult, "status").equals("error")) {
                    String errorCode = getJsonString(faceResult, "code");
                    String message = getJsonString(faceResult, "message");
                    finishWithError(message);
                } else {
                    // Joins back-to-back JSON objects into one by turning the boundary into a
                    // comma, e.g. {"a":1}{"b":2} becomes {"a":1,"b":2}; a single object passes
                    // through unchanged.
                    resultBuffer = resultBuffer + result.trim();
                    resultBuffer = resultBuffer.replace("}{", ",");
                    resultBuffer = resultBuffer.replace("} {", ",");
                    JsonObject jsonExportResult = JsonParser.parseString(resultBuffer).getAsJsonObject();
                    // The sessionId from faceResult is set here and set again below in the plain
                    // branch, where addProperty overwrites the same key.
                    jsonExportResult.addProperty("sessionId", getJsonString(faceResult, "sessionId"));
                    JsonObject data_ = getJsonObject(faceResult, "data");
                    // A missing data object or flag throws and falls into the catch.
                    Boolean livenessDetected = data_.get("livenessDetected").getAsBoolean();
                    Boolean faceMatched = data_.get("faceIsMatch").getAsBoolean();
                    jsonExportResult.addProperty("livenessDetected", livenessDetected);
                    jsonExportResult.addProperty("faceIsMatch", faceMatched);
                    jsonExportResult.addProperty("ekycSuccess", livenessDetected && faceMatched);

                    boolean ekycAcceptanceStatus = false;
                    // isPending needs both flags true and ekycAcceptanceStatus equal to 2; for
                    // example, liveness true, match true and status 2 give isPending true, while
                    // status 1 or a failed match gives false.
                    if(jsonExportResult.get("ekycSuccess").getAsBoolean() && data_.has("ekycAcceptanceStatus")) {
                        ekycAcceptanceStatus = data_.get("ekycAcceptanceStatus").getAsInt() == 2;
                    }

                    jsonExportResult.addProperty("isPending", jsonExportResult.get("ekycSuccess").getAsBoolean() && ekycAcceptanceStatus);

                    // The status is stripped only from the exported copy, after isPending has used
                    // it; data_ comes from the separately parsed jsonFaceResult, so it is not
                    // changed.
                    if (getJsonObject(getJsonObject(jsonExportResult, "faceResult"), "data").has("ekycAcceptanceStatus")) {
                        getJsonObject(getJsonObject(jsonExportResult, "faceResult"), "data").remove("ekycAcceptanceStatus");
                    }


                    // With encryption on and keys ready, the whole payload is replaced by just
                    // sessionId plus the encrypted text, so callers must decrypt to see the flags.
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
                        jsonExportResult.addProperty("sessionId", getJsonString(faceResult, "sessionId"));
                    }

                    finishWithSuccess(jsonExportResult.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithError("Failed parsing result, please try again");
            }
        }
    }
}
