/*
 * Starts the liveness and face-matching screen once the camera permission is granted, then reads
 * the JSON that screen leaves in AppConstants. An error status there ends with its message.
 * Otherwise the liveness flag, the face-match flag and both ID document parts are checked, and the
 * flags are exported together with the raw parts. The country and ID-type extras drive document
 * validation; export-face and camera-facing are passed on to the liveness screen.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatching;

import app.base.BaseLocationActivity;
import core.AppConstants;
import resources.Ids;
import resources.Layouts;
import util.SdkConfig;

/**
 * Entry of the ekyc110 SDK: runs FaceLivenessMatching and combines its answer with the server's
 * record of the session's ID document into one result, ending through finishWithSuccess or
 * finishWithError.
 */
public class Ekyc extends BaseLocationActivity {

    /**
     * Country and ID type come from the intent; a missing one makes every document invalid.
     */
    private String countryCode;
    private String idType;
    private String languageCode = "en";
    private boolean exportFace;
    private String cameraFacing;

    private final String[] permissions = {
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.main);
        rootView = findViewById(Ids.ekycRoot);

        countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        idType = getIntent().getStringExtra("ID_TYPE");
        languageCode = getIntent().getStringExtra("LANGUAGE_CODE");
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");

        // The language is set first, before the permission prompt or the liveness screen can show
        // text.
        AppConstants.setLanguage(languageCode);

        // With the permission already granted the liveness screen starts at once; otherwise it
        // starts from the permission result.
        if (SdkConfig.hasPermissions(context, permissions)) {
            launchLiveness();
        } else {
            // Request code 10 must match the check in onRequestPermissionsResult.
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is checked again through hasPermissions rather than read from grantResults.
        if (requestCode == 10) {
            if (SdkConfig.hasPermissions(context, this.permissions)) {
                launchLiveness();
            } else {
                finishWithError("Missing Camera & Record Audio Permissions");
            }
        }
    }

    private void launchLiveness() {
        Intent intent = new Intent(this, FaceLivenessMatching.class);
        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    private JsonObject getJsonObject(JsonObject jsonObject, String key) {
        // Both helpers return null for a null object, a missing key or a value of the wrong JSON
        // kind, so lookups can be chained through absent parts.
        if (jsonObject == null || !jsonObject.has(key) || !jsonObject.get(key).isJsonObject()) {
            return null;
        }
        return jsonObject.get(key).getAsJsonObject();
    }

    private String getJsonString(JsonObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || !jsonObject.get(key).isJsonPrimitive()) {
            return null;
        }
        return jsonObject.get(key).getAsString();
    }

    /** A document part counts when the server read it and it is of the country and type asked for. */
    private boolean isValidDocument(JsonObject document) {
        JsonObject data = getJsonObject(document, "data");
        // A null part gives null data and a null status, so the check is false; a part whose data
        // names another country or ID type is false as well.
        return "success".equals(getJsonString(document, "status"))
                && countryCode != null && countryCode.equals(getJsonString(data, "countryCode"))
                && idType != null && idType.equals(getJsonString(data, "idType"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancel, does nothing here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // FaceLivenessMatching leaves its result, or its error, in AppConstants.
                JsonObject faceResult = JsonParser.parseString(AppConstants.getResult()).getAsJsonObject();
                if ("error".equals(getJsonString(faceResult, "status"))) {
                    finishWithError(getJsonString(faceResult, "message"));
                    return;
                }
                JsonObject matchingResult = getJsonObject(faceResult, "matchingResult");
                JsonObject livenessResult = getJsonObject(faceResult, "livenessResult");
                JsonObject matchingData = getJsonObject(matchingResult, "data");
                JsonObject idFront = getJsonObject(matchingResult, "idFront");
                JsonObject idBack = getJsonObject(matchingResult, "idBack");

                // Missing liveness or matching data throws here, which the catch turns into the
                // generic parse error.
                boolean livenessDetected = getJsonObject(livenessResult, "data").get("livenessDetected").getAsBoolean();
                boolean faceIsMatch = matchingData.get("faceIsMatch").getAsBoolean();
                boolean idFrontIsValid = isValidDocument(idFront);
                boolean idBackIsValid = isValidDocument(idBack);
                // All four must hold: with liveness and match true but a back document of another
                // type, ekycSuccess is false, and so is isPending.
                boolean ekycSuccess = livenessDetected && faceIsMatch && idFrontIsValid && idBackIsValid;
                // Status 2 is a success the server holds for manual review.
                boolean isPending = ekycSuccess && matchingData.has("ekycAcceptanceStatus")
                        && matchingData.get("ekycAcceptanceStatus").getAsInt() == 2;

                JsonObject export = new JsonObject();
                // A missing session ID or document is written as JSON null, so the exported keys
                // are always present.
                export.addProperty("sessionId", getJsonString(matchingResult, "sessionId"));
                export.addProperty("livenessDetected", livenessDetected);
                export.addProperty("faceIsMatch", faceIsMatch);
                export.addProperty("idFrontIsValid", idFrontIsValid);
                export.addProperty("idBackIsValid", idBackIsValid);
                export.addProperty("ekycSuccess", ekycSuccess);
                export.addProperty("isPending", isPending);
                export.add("idFront", idFront);
                export.add("idBack", idBack);
                export.add("matchingResult", matchingResult);
                export.add("livenessResult", livenessResult);
                finishWithSuccess(export.toString());
            } catch (Exception e) {
                finishWithError("Failed parsing result, please try again");
            }
        }
    }
}
